/*
 * Holds a card's name, a Double amount and a Float fraction, listed in HistoryAggregate and
 * HistoryUiState.
 */
package com.example.cashback.presentation.history

data class CardShare(
    val name: String,
    val amount: Double,
    val fraction: Float
)
