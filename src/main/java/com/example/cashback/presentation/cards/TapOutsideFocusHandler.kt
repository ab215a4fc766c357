/*
 * Each tap on the attached area clears focus and asks the input method service to hide the soft
 * keyboard for the sheet's window. It then collapses the category section and clears the
 * suggestions overlay state.
 */
package com.example.cashback.presentation.cards

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapOutsideFocusHandler(
    private val focusManager: FocusManager,
    private val sheetView: View,
    private val categoryExpanded: MutableState<Boolean>,
    private val overlayState: MutableState<SuggestionsOverlayState?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            // Passing true forces focus to be cleared even if the focused element would otherwise
            // keep it.
            focusManager.clearFocus(true)
            val imm = sheetView.context.getSystemService(InputMethodManager::class.java)
            // getSystemService may return null; the safe call then skips the keyboard step and the
            // state resets still run.
            imm?.hideSoftInputFromWindow(sheetView.windowToken, 0)
            categoryExpanded.value = false
            overlayState.value = null
        }
    }
}
