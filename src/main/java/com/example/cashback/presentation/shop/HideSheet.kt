/*
 * Marks hiding as allowed, then suspends until the bottom sheet finishes hiding.
 */
package com.example.cashback.presentation.shop

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

private suspend fun hideSheet(sheetState: SheetState, allowHide: MutableState<Boolean>) {
    allowHide.value = true
    sheetState.hide()
}
