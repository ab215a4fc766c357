/*
 * Turns touches on one suggestion into two separate effects. The shared pressed flag stays true
 * from touch-down until the pointer is released or the gesture is cancelled. The click callback
 * receives this handler's own suggestion, and only when the tap completes.
 */
package com.example.cashback.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.cashback.data.remote.response.SuggestionResponse

class SuggestionTapHandler(
    private val isPressed: MutableState<Boolean>,
    private val onSuggestionClick: (SuggestionResponse) -> Unit,
    private val suggestion: SuggestionResponse
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both callbacks run for the same gesture. After tryAwaitRelease returns, the pressed flag
        // is cleared whether the press ended in a tap or was cancelled.
        detectTapGestures(
            // Keeps the pressed state while the pointer is held down
            onPress = {
                isPressed.value = true
                tryAwaitRelease()
                isPressed.value = false
            },
            onTap = {
                onSuggestionClick(suggestion)
            }
        )
    }
}
