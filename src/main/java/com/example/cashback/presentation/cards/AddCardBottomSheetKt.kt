package com.example.cashback.presentation.cards

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Returning false keeps the sheet open; the discard request runs in place of the hide.
    return if (newValue == SheetValue.Hidden && !isDismissing(dismissing)) {
        onRequestDiscard.value()
        false
    } else {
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
    val state = readUiState(uiState)
    // With unsaved changes the sheet stays open: the other flags are cleared and only errorShown
    // is raised.
    if (state.hasUnsavedChanges) {
        focusManager.clearFocus()
        setDialogShown(dialogShown, false)
        setConfirmShown(confirmShown, false)
        setSaveInProgress(saveInProgress, false)
        setErrorShown(errorShown, true)
    } else {
        // Set before hide() so confirmStateChange lets this programmatic Hidden transition through
        // instead of calling onRequestDiscard again.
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
