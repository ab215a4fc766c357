package com.example.cashback.presentation.cards

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

/**
 * Allows sheet hiding and dismisses it on a dismiss attempt.
 */
private suspend fun allowAndHideSheetOnDismissAttempt(
    sheetState: SheetState,
    allowHide: MutableState<Boolean>
) {
    // Set before hide() so anything checking allowHide while the sheet hides already sees true.
    // Nothing here resets it afterwards.
    allowHide.value = true
    sheetState.hide()
}
