package com.example.cashback.presentation.cards

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

/**
 * Allows sheet hiding and dismisses it.
 */
private suspend fun allowAndHideSheetFromSection9(
    sheetState: SheetState,
    allowHide: MutableState<Boolean>
) {
    // Set before hide() so anything checking allowHide while the sheet hides already sees true.
    // Nothing here resets it afterwards.
    allowHide.value = true
    sheetState.hide()
}
