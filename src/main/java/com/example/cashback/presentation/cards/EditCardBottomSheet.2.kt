package com.example.cashback.presentation.cards

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Set while the sheet is being hidden on purpose, so that hide is not intercepted.
private var isProcessing by mutableStateOf(false)

// Handler run when the user tries to hide the sheet.
private var dismissAttemptHandler by mutableStateOf<() -> Unit>({})

// Blocks a user-initiated hide and routes it through the dismiss-attempt handler instead.
private fun onSheetValueChange(newValue: SheetValue): Boolean {
    if (newValue == SheetValue.Hidden && !isProcessing) {
        dismissAttemptHandler()
        return false
    }
    return true
}

private var isEditing by mutableStateOf(false)
private var isConfirmVisible by mutableStateOf(false)
private var isDirty by mutableStateOf(false)
private var title by mutableStateOf("")
private var subtitle by mutableStateOf("")
private var isSaving by mutableStateOf(false)
private var note by mutableStateOf("")
private var isDeleteEnabled by mutableStateOf(false)

private fun handleDismissAttempt(
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit
) {
    if (isDirty) {
        // Ask for confirmation instead of hiding right away.
        isConfirmVisible = true
    } else {
        scope.launch {
            // Must be set before hide(), or onSheetValueChange would veto the Hidden transition
            // and send it back to the handler.
            isProcessing = true
            sheetState.hide()
        }.invokeOnCompletion {
            // Runs on cancellation or failure too, so the flag is always cleared and later user
            // hides are intercepted again.
            isProcessing = false
            // hide() can be cancelled before finishing, so dismiss only if the sheet actually
            // ended up hidden.
            if (!sheetState.isVisible) onDismiss()
        }
    }
}
