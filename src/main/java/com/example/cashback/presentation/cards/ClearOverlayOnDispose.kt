/*
 * Disposal hook that clears the suggestion overlay by passing null when its effect leaves
 * composition.
 */
package com.example.cashback.presentation.cards

import androidx.compose.runtime.DisposableEffectResult

private class ClearOverlayOnDispose(
    private val onSuggestionChange: (SuggestionsOverlayState?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onSuggestionChange(null)
    }
}
