/*
 * Keeps the user's cashback cards as screen state, showing shared cached data first and then
 * fetching fresh data from the repository. loadCards fetches flat setting rows, writes them back
 * to AppDataCache and groups them into one entry per bank and card pair. Add, update and delete
 * each set the loading flag, call the repository, and on success reload the list and then run the
 * caller's callback. On failure they clear loading and expose the exception message as the error.
 */
package com.example.cashback.presentation.cards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.response.CashbackSettingResponse
import com.example.cashback.data.repository.CardsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CardsViewModel(
    private val cardsRepository: CardsRepository,
) : ViewModel() {

    /**
     * Only this class writes state; the UI observes the read-only view below.
     */
    private val _state = MutableStateFlow(CardsUiState())
    val state: StateFlow<CardsUiState> = _state.asStateFlow()

    init {
        // Показываем кеш сразу (если есть), затем подгружаем свежие данные
        AppDataCache.cards.value?.let { cached ->
            _state.update { it.copy(groupedCards = groupCards(cached), isLoading = false) }
        }
        loadCards()
    }

    fun loadCards(forceLoading: Boolean = false) {
        viewModelScope.launch {
            val hasCached = AppDataCache.cards.value != null
            // The spinner shows only when nothing is cached or a refresh forces it. For example,
            // with a cache and forceLoading false, isLoading is false, so cached cards stay
            // visible without a spinner.
            _state.update { it.copy(isLoading = !hasCached || forceLoading, error = null) }
            val result = cardsRepository.getUserCards()
            result
                .onSuccess { flat ->
                    AppDataCache.cards.value = flat
                    _state.update { it.copy(groupedCards = groupCards(flat), isLoading = false) }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    /**
     * Forces the loading flag even when cached data exists.
     */
    fun refresh() = loadCards(forceLoading = true)

    /**
     * Drops rows whose category is null or blank. Null bank or card values count as an empty
     * string, so such rows share a group. The group takes its id from its first row. A blank or
     * null card name becomes "Дебетовая".
     */
    private fun groupCards(flatSettings: List<CashbackSettingResponse>): List<GroupedUserCard> {
        return flatSettings
            .filter { (it.category ?: "").isNotBlank() } // скрываем строки без категории
            .groupBy { (it.bank ?: "") to (it.card ?: "") }
            .map { (bankCard, list) ->
                GroupedUserCard(
                    cardId = list.firstOrNull()?.id ?: 0,
                    bankName = bankCard.first,
                    cardName = list.firstOrNull()?.card?.ifBlank { "Дебетовая" } ?: "Дебетовая",
                    categories = list,
                )
            }
    }

    fun deleteCard(cardId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val result = cardsRepository.deleteCard(cardId)
            result.onSuccess {
                // loadCards starts its own coroutine, so onSuccess runs before the reload
                // completes. With a cache present, the reload also clears the loading flag set
                // above.
                loadCards()
                onSuccess()
            }
            result.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun updateCard(
        cardId: Int,
        bank: String,
        cardName: String,
        categories: List<CategoryPercentItem>,
        onSuccess: () -> Unit,
    ) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val result = cardsRepository.updateCard(cardId, bank, cardName, categories)
            result.onSuccess {
                loadCards()
                onSuccess()
            }
            result.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun addNewCard(bank: String, cardName: String, categories: List<CategoryPercentItem>, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            val result = cardsRepository.addCard(bank, cardName, categories)
            result.onSuccess {
                loadCards()
                onSuccess()
            }
            result.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }
}
