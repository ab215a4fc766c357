/*
 * Attached as a pointer-input handler, it empties the caller's observable category list on each
 * tap and raises the shared change flag, so composables reading either state recompose.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.cashback.data.remote.response.CashbackSettingResponse

/**
 * Clears all categories on tap and marks the card as changed.
 */
private class CategoriesTapHandler(
    private val categories: SnapshotStateList<CashbackSettingResponse>,
    private val hasChanges: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps suspending while the pointer input is active and runs this
        // lambda once per tap.
        detectTapGestures {
            categories.clear()
            // This flag is set even when the list was already empty, so any tap counts as a
            // change.
            hasChanges.value = true
        }
    }
}
