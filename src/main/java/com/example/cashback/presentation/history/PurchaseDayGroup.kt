package com.example.cashback.presentation.history

import com.example.cashback.data.remote.response.PurchaseHistoryItem

/**
 * Покупки, сгруппированные по дню.
 * [label] — подпись дня.
 */
data class PurchaseDayGroup(
    val label: String,
    val monthLabel: String,
    val purchases: List<PurchaseHistoryItem>
)
