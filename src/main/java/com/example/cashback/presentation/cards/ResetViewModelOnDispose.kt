/*
 * Disposal hook that calls reset on the view model when its effect leaves composition.
 */
package com.example.cashback.presentation.cards

import androidx.compose.runtime.DisposableEffectResult

private class ResetViewModelOnDispose(
    private val viewModel: AddCardViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.reset()
    }
}
