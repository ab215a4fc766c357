package com.example.cashback.presentation.history

import java.time.LocalDate

/**
 * Defaults describe an idle screen: no dates, bank or category chosen, zero totals, no error.
 */
data class HistoryUiState(
    // Фильтры
    val startDate: LocalDate? = null,
    val endDate: LocalDate? = null,
    val selectedBank: String? = null,      // имя карты/банка
    val selectedCategory: String? = null,  // категория кешбэка

    // Списки для фильтров
    val availableBanks: List<String> = emptyList(),
    val availableCategories: List<String> = emptyList(),

    // Агрегаты
    val totalSpent: Double = 0.0,
    val totalCashback: Double = 0.0,
    val cardShares: List<CardShare> = emptyList(),

    // Список покупок, уже сгруппированный по дням
    val dayGroups: List<PurchaseDayGroup> = emptyList(),

    val isLoading: Boolean = false,
    val error: String? = null
)
