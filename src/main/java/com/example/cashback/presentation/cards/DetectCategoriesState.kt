package com.example.cashback.presentation.cards

import android.net.Uri
import com.example.cashback.data.model.CategoryPercentItem

/**
 * Steps of the detect sheet: nothing picked, a picked image, analysis running, the found
 * categories (filteredOut counts recognized ones missing from the bank's list), or an error.
 */
sealed interface DetectCategoriesState {
    data object Empty : DetectCategoriesState
    data object Loading : DetectCategoriesState
    data class Picked(val uri: Uri) : DetectCategoriesState
    data class Success(
        val uri: Uri,
        val categories: List<CategoryPercentItem>,
        val filteredOut: Int
    ) : DetectCategoriesState
    data class Error(val message: String) : DetectCategoriesState
}
