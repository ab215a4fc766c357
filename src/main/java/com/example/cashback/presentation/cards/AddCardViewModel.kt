/*
 * Drives the add-card form by keeping an AddCardUiState in a MutableStateFlow and exposing it
 * read-only. On creation it fetches the bank catalog from the repository unless a non-empty one
 * was passed in. Input handlers rewrite single fields. onBankSelected fills a default card name
 * and clears category work when the bank changes. addCategory checks the selected category against
 * that bank's catalog entry and the list built so far before appending it. Every change goes
 * through update, so it is applied to the latest state.
 */
package com.example.cashback.presentation.cards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.repository.PurchaseRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AddCardViewModel(
    private val purchaseRepository: PurchaseRepository,
    initialBankCatalog: Map<String, List<String>> = emptyMap()
) : ViewModel() {

    private val _uiState = MutableStateFlow(AddCardUiState(bankCatalog = initialBankCatalog))
    val uiState: StateFlow<AddCardUiState> = _uiState.asStateFlow()

    init {
        loadBanksAndCategories()
    }

    // Загружает справочник банков и категорий, если он не был передан
    private fun loadBanksAndCategories() {
        // A non-empty catalog given to the constructor skips the load; the empty default triggers
        // it.
        if (_uiState.value.bankCatalog.isNotEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Both branches clear isLoading; on failure the old catalog stays and the exception
            // message is shown.
            purchaseRepository.getBanksAndCategories()
                .onSuccess { catalog ->
                    _uiState.update { it.copy(bankCatalog = catalog, isLoading = false) }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = "Ошибка загрузки справочника: ${e.message}"
                        )
                    }
                }
        }
    }

    fun onBankChanged(bank: String) {
        _uiState.update { it.copy(errorMessage = null, selectedBank = bank) }
    }

    fun onCardNameChanged(name: String) {
        _uiState.update { it.copy(cardName = name) }
    }

    fun onCategoryChanged(category: String) {
        _uiState.update { it.copy(errorMessage = null, selectedCategory = category) }
    }

    fun onPercentChanged(text: String) {
        // Keeps at most three digits, e.g. "12.5%" becomes "125", so addCategory only ever parses
        // a small non-negative integer.
        val filteredText = text.filter { it.isDigit() }.take(3)
        _uiState.update { it.copy(percentText = filteredText) }
    }

    // Метод для сброса ошибки
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun setError(message: String) {
        _uiState.update { it.copy(errorMessage = message) }
    }

    // 1. Выбор банка (автоматически вставляет название карты)
    fun onBankSelected(bank: String) {
        _uiState.update { current ->
            val isBankChanged = current.selectedBank != bank
            // The name becomes the bank plus the debit suffix only when the catalog knows the
            // bank; otherwise the typed name is kept.
            val defaultCardName = if (current.bankCatalog[bank] != null) "$bank Дебетовая" else current.cardName

            // A different bank drops the chosen category, percent and added list, because they
            // were checked against the old bank's categories.
            if (isBankChanged) {
                current.copy(
                    errorMessage = null,
                    selectedBank = bank,
                    cardName = defaultCardName,
                    selectedCategory = "",
                    percentText = "", // 👈 Сбрасываем текст процента при смене банка
                    addedCategories = emptyList()
                )
            } else {
                // Reselecting the same bank keeps the category work but still overwrites cardName
                // with the default name.
                current.copy(
                    errorMessage = null,
                    selectedBank = bank,
                    cardName = defaultCardName
                )
            }
        }
    }

    // 2. Добавление категории
    fun addCategory(): Boolean {
        // Checks run on this one snapshot; the final update re-reads state, so the append builds
        // on the latest list.
        val currentState = _uiState.value

        if (currentState.selectedBank.isBlank()) {
            setError("Сначала выберите банк!")
            return false
        }

        if (currentState.selectedCategory.isBlank()) {
            setError("Выберите категорию")
            return false
        }

        val categoryToAdd = currentState.selectedCategory.trim()
        // A bank missing from the catalog yields an empty list, so every category is then
        // rejected.
        val allowedCats = currentState.bankCatalog[currentState.selectedBank].orEmpty()

        // The match ignores case, yet the trimmed user spelling is stored, not the catalog's.
        val isAllowed = allowedCats.any { it.equals(categoryToAdd, ignoreCase = true) }
        if (!isAllowed) {
            setError("У банка ${currentState.selectedBank} нет категории «$categoryToAdd»!")
            return false
        }

        // Also ignores case, so "Taxi" and "taxi" count as the same entry.
        val isDuplicate = currentState.addedCategories.any { it.category.equals(categoryToAdd, ignoreCase = true) }
        if (isDuplicate) {
            setError("Категория «$categoryToAdd» уже добавлена!")
            return false
        }

        // Empty text falls back to 1; e.g. "" gives 1, "005" gives 5, "0" gives 0.
        val percentValue = currentState.percentText.toIntOrNull() ?: 1
        val newItem = CategoryPercentItem(categoryToAdd, percentValue)

        // Clears the category and percent inputs so the next entry starts blank.
        _uiState.update { current ->
            current.copy(
                selectedCategory = "",
                percentText = "",
                errorMessage = null,
                addedCategories = current.addedCategories + newItem
            )
        }
        return true
    }

    fun addCategoryItem(item: CategoryPercentItem) {
        // Appends a prepared item with no bank or catalog check, skipping only case-insensitive
        // duplicates.
        _uiState.update { current ->
            val isDuplicate = current.addedCategories.any { it.category.equals(item.category, ignoreCase = true) }
            if (isDuplicate) {
                // Returning the state unchanged leaves the flow's value as it was.
                return@update current
            }

            current.copy(addedCategories = current.addedCategories + item)
        }
    }

    // 3. Удаление категории
    fun removeCategory(item: CategoryPercentItem) {
        // List minus removes only the first element equal to item.
        _uiState.update { current ->
            current.copy(addedCategories = current.addedCategories - item)
        }
    }

    // Полный сброс формы
    fun reset() {
        // Keeps bankCatalog and isLoading, so the form can be reused without loading the catalog
        // again.
        _uiState.update {
            it.copy(
                errorMessage = null,
                selectedBank = "",
                cardName = "",
                selectedCategory = "",
                percentText = "",
                addedCategories = emptyList()
            )
        }
    }
}
