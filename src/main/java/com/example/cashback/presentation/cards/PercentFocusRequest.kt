/*
 * Requests focus, swallowing any exception thrown, for example when the requester is not yet
 * attached.
 */
package com.example.cashback.presentation.cards

import androidx.compose.ui.focus.FocusRequester

private fun requestPercentFocus(requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}
