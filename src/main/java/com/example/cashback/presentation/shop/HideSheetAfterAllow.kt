/*
 * Sets allowHide to true before hiding, then suspends until the sheet is hidden;
 * savePurchaseAndClose clears the flag afterwards.
 */
package com.example.cashback.presentation.shop

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

internal suspend fun hideSheetAndAllowHide(
    sheetState: SheetState,
    allowHide: MutableState<Boolean>
) {
    allowHide.value = true
    sheetState.hide()
}
