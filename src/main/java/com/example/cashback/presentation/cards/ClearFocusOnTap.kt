/*
 * Installs a tap detector that, on each tap, drops focus, hides the soft keyboard and closes every
 * dropdown and the suggestion overlay through the caller's callbacks.
 */
package com.example.cashback.presentation.cards

import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.clearFocusOnTap(
    manager: FocusManager,
    view: View,
    onBankExpandedChange: (Boolean) -> Unit,
    onCardExpandedChange: (Boolean) -> Unit,
    onCategoryExpandedChange: (Boolean) -> Unit,
    onSuggestionChange: (SuggestionsOverlayState?) -> Unit
) {
    // detectTapGestures keeps listening until the pointer scope is cancelled; passing false closes
    // each menu and passing null clears the overlay.
    detectTapGestures(onTap = {
        manager.clearFocus(true)
        view.context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
        onBankExpandedChange(false)
        onCardExpandedChange(false)
        onCategoryExpandedChange(false)
        onSuggestionChange(null)
    })
}
