/*
 * Each tap on the area this handler is attached to clears focus from the focused element and
 * collapses the category section by resetting the shared expanded flag the caller observes.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class RootTapHandler(
    private val focusManager: FocusManager,
    private val categoryExpanded: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            focusManager.clearFocus()
            categoryExpanded.value = false
        }
    }
}
