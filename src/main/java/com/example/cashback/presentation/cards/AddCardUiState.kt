/*
 * Immutable snapshot of the add-card form: the bank-to-categories catalog, loading and error
 * state, the user's inputs and the categories added so far.
 */
package com.example.cashback.presentation.cards

import com.example.cashback.data.model.CategoryPercentItem

data class AddCardUiState(
    val bankCatalog: Map<String, List<String>> = emptyMap(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedBank: String = "",
    val cardName: String = "",
    val selectedCategory: String = "",
    val percentText: String = "",
    val addedCategories: List<CategoryPercentItem> = emptyList()
) {
    /**
     * Ignores percentText and errorMessage, so a typed percent alone does not count as unsaved.
     */
    val hasUnsavedChanges: Boolean
        get() = selectedBank.isNotEmpty() || cardName.isNotEmpty() ||
                selectedCategory.isNotEmpty() || addedCategories.isNotEmpty()
}
