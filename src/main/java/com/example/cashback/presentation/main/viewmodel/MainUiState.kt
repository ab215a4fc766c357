package com.example.cashback.presentation.main.viewmodel

import com.example.cashback.data.model.NearbyShop
import com.example.cashback.utils.Period

/**
 * Defaults describe the first screen: the month period with its matching label, zero amounts, and
 * shops marked as loading but not yet loaded.
 */
data class MainUiState(
    val selectedPeriod: Period = Period.MONTH,
    val totalCashback: Double = 0.0,
    val periodCashback: Double = 0.0,
    val periodPercent: Double = 0.0,
    val periodLabel: String = "за этот месяц",
    val nearbyShops: List<NearbyShop> = emptyList(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isLoading: Boolean = false,
    val isShopsLoading: Boolean = true,
    val shopsLoaded: Boolean = false,
    // Категория для фильтрации заведений рядом (null = все)
    val categoryFilter: String? = null,
    val error: String? = null
) {
    // Заведения рядом, отфильтрованные по выбранной категории без учёта регистра;
    // без фильтра — все заведения.
    val visibleNearbyShops: List<NearbyShop>
        get() {
            val filter = categoryFilter ?: return nearbyShops
            // Shops without a category never match an active filter.
            return nearbyShops.filter { it.category?.equals(filter, ignoreCase = true) == true }
        }

    // Непустые категории, встречающиеся среди заведений рядом, без повторов.
    val nearbyCategories: List<String>
        get() = nearbyShops
            .mapNotNull { it.category?.takeIf { c -> c.isNotBlank() } }
            .distinct()
}
