/*
 * Sets the flag to true while a press lasts and back to false once it is released or cancelled.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.trackPressedState(
    isPressed: MutableState<Boolean>
) {
    isPressed.value = true
    tryAwaitRelease()
    isPressed.value = false
}
