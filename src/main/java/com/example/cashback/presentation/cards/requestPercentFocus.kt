package com.example.cashback.presentation.cards

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus for the percentage input field, ignoring any failure.
 */
private fun requestPercentFocus(requester: FocusRequester) {
    // requestFocus throws when the requester is not yet attached to a focusable node; runCatching
    // drops that failure.
    runCatching { requester.requestFocus() }
}
