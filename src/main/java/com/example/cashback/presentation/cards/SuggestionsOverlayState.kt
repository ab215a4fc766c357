/*
 * Describes a suggestion list placed at a given rectangle, with its colors, test tag and a
 * callback that receives the chosen string.
 */
package com.example.cashback.presentation.cards

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color

data class SuggestionsOverlayState(
    val bounds: Rect,
    val suggestions: List<String>,
    val bgColor: Color,
    val textColor: Color,
    val testTag: String,
    val onSuggestionClick: (String) -> Unit
)
