/*
 * Pairs purchase day groups with card shares; HistoryUiState keeps the same two lists alongside
 * its filters.
 */
package com.example.cashback.presentation.history

data class HistoryAggregate(
    val dayGroups: List<PurchaseDayGroup>,
    val cardShares: List<CardShare>
)
