/*
 * Suspends until the given bottom sheet finishes its hide animation, then returns.
 */
package com.example.cashback.presentation.cards

import androidx.compose.material3.SheetState

private suspend fun hideAddCardSheet(sheetState: SheetState) {
    sheetState.hide()
}
