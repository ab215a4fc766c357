/*
 * Screen state whose defaults mean no cards, not loading, no error.
 */
package com.example.cashback.presentation.cards

data class CardsUiState(
    val groupedCards: List<GroupedUserCard> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)
