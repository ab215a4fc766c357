/*
 * Adds a card through the repository and applies the result to the add-card UI. On success it
 * resets the form, closes the add-card sheet and increments the refresh tick. On failure it passes
 * the error text to the view model.
 */
package com.example.cashback.presentation.shop

import androidx.compose.runtime.MutableState

import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.repository.CardsRepository
import com.example.cashback.presentation.cards.AddCardViewModel

internal suspend fun saveNewCardAndRefresh(
    cardsRepository: CardsRepository,
    bank: String,
    cardName: String,
    categories: List<CategoryPercentItem>,
    addCardViewModel: AddCardViewModel,
    showAddCardSheet: MutableState<Boolean>,
    cardsRefreshTick: MutableState<Int>
) {
    val result = cardsRepository.addCard(bank, cardName, categories)
    if (result.isSuccess) {
        addCardViewModel.reset()
        showAddCardSheet.value = false
        cardsRefreshTick.value++
    }
    // If the exception has no message, a fixed fallback text is shown instead.
    result.onFailure { e ->
        addCardViewModel.setError(e.message ?: "Не удалось сохранить карту")
    }
}
