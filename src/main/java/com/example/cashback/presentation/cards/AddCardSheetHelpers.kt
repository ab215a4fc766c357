/*
 * Support code for an add-card bottom sheet, built on Compose state holders that the caller owns
 * and passes in. Small getters and setters read and write the sheet's flags: dismissing, dialog,
 * confirm, save-in-progress and error. confirmStateChange and handleDismissAttempt share the
 * dismissing flag, which must be set before the sheet is hidden so that the hide is not vetoed.
 * SuggestionsList draws tappable text rows, each with its own press flag, and passes the tapped
 * text to a callback.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each accessor only reads or writes .value, so Compose code that reads the same holder is
 * recomposed when a setter changes it.
 */
private fun readUiState(state: State<AddCardUiState>): AddCardUiState = state.value

private fun isDismissing(state: MutableState<Boolean>): Boolean = state.value

private fun setDismissing(state: MutableState<Boolean>, dismissing: Boolean) {
    state.value = dismissing
}

// Blocks hiding the sheet by gesture unless a dismiss is already in progress.
private fun confirmStateChange(
    onRequestDiscard: MutableState<() -> Unit>,
    dismissing: MutableState<Boolean>,
    newValue: SheetValue,
): Boolean {
    // A hide that does not come from handleDismissAttempt, such as a swipe-down, runs the discard
    // callback and returns false, so the sheet stays open.
    return if (newValue == SheetValue.Hidden && !isDismissing(dismissing)) {
        onRequestDiscard.value()
        false
    } else {
        // Other targets, or a hide while the dismissing flag is true, are accepted unchanged.
        true
    }
}

private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setDialogShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun isConfirmShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setConfirmShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun isSaveInProgress(state: MutableState<Boolean>): Boolean = state.value

internal fun setSaveInProgress(state: MutableState<Boolean>, inProgress: Boolean) {
    state.value = inProgress
}

private fun isErrorShown(state: MutableState<Boolean>): Boolean = state.value

private fun setErrorShown(
    state: MutableState<Boolean>,
    shown: Boolean,
) {
    state.value = shown
}

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun handleDismissAttempt(
    focusManager: FocusManager,
    scope: CoroutineScope,
    uiState: State<AddCardUiState>,
    dialogShown: MutableState<Boolean>,
    confirmShown: MutableState<Boolean>,
    saveInProgress: MutableState<Boolean>,
    errorShown: MutableState<Boolean>,
    dismissing: MutableState<Boolean>,
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    // The UI state is read once, at the moment of the attempt, to choose between two branches.
    val state = readUiState(uiState)
    // With unsaved changes the sheet is not hidden: focus is cleared, the dialog, confirm and save
    // flags are reset, and only the error flag is raised.
    if (state.hasUnsavedChanges) {
        focusManager.clearFocus()
        setDialogShown(dialogShown, false)
        setConfirmShown(confirmShown, false)
        setSaveInProgress(saveInProgress, false)
        setErrorShown(errorShown, true)
    } else {
        // This must come before hide(); otherwise confirmStateChange would see Hidden with
        // dismissing false and run the discard callback instead.
        setDismissing(dismissing, true)
        scope.launch {
            sheetState.hide()
        }.invokeOnCompletion {
            setDismissing(dismissing, false)
            if (!sheetState.isVisible) {
                onDismiss()
            }
        }
    }
}

// Lays out each suggestion as a tappable, highlight-on-press row and reports taps back to the caller.
@Composable
internal fun SuggestionsList(
    suggestions: List<String>,
    textColor: Color,
    testTag: String,
    onSuggestionClick: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        suggestions.forEach { suggestion ->
            val pressInteractionSource = remember(suggestion) { mutableStateOf(false) }
            val isPressed = pressInteractionSource.value
            // The lighter background and the grey border appear only while the flag is true, that
            // is, while a finger is down.
            val bg = if (isPressed) Color(0xFFFCFCFC) else Color.Transparent
            val rowModifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .then(
                    if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier
                )
                .background(bg)
                .then(
                    if (isPressed) Modifier.border(
                        BorderStroke(1.dp, Color(0xFFB8B7B7)),
                        RoundedCornerShape(20.dp)
                    ) else Modifier
                )
                .then(
                    Modifier
                        .pointerInput(Unit) {
                            // onPress sets the flag, then suspends in tryAwaitRelease until the
                            // pointer is released or the gesture is cancelled, and clears it
                            // afterwards. onTap fires only for a completed tap.
                            detectTapGestures(
                                onPress = {
                                    pressInteractionSource.value = true
                                    tryAwaitRelease()
                                    pressInteractionSource.value = false
                                },
                                onTap = { onSuggestionClick(suggestion) }
                            )
                        }
                        .padding(horizontal = 20.dp, vertical = 14.dp)
                )
            Box(modifier = rowModifier, contentAlignment = Alignment.CenterStart) {
                Text(
                    text = suggestion,
                    color = textColor,
                    maxLines = 1,
                    style = CashbackTypography.bodyMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Montserrat
                    )
                )
            }
        }
    }
}
