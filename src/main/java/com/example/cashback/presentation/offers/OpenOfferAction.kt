/*
 * When clicked, tells the view model the offer was opened and then navigates to it.
 */
package com.example.cashback.presentation.offers

import androidx.navigation.NavController

internal class OpenOfferAction(
    private val viewModel: OffersViewModel,
    private val offer: BankOffer,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        viewModel.openOffer(offer.id)
        // The route is offer/ followed by the id, for example offer/42.
        navController.navigate("offer/${offer.id}")
    }
}
