/*
 * Each time it is invoked, stores its captured offer in the shared offerToDismiss state.
 */
package com.example.cashback.presentation.offers

import androidx.compose.runtime.MutableState

internal class DismissOfferAction(
    private val offer: BankOffer,
    private val offerToDismiss: MutableState<BankOffer?>
) : () -> Unit {
    override fun invoke() {
        offerToDismiss.value = offer
    }
}
