package com.example.cashback.presentation

import androidx.compose.runtime.Composable
import com.example.cashback.presentation.offers.BankOffer
import com.example.cashback.presentation.offers.OfferCardItem

/**
 * The offer card of the cards and history screens: the offers tab's card without the dismiss
 * cross. Tapping it calls onOpen, which opens the offer's details.
 */
@Composable
fun OfferCard(offer: BankOffer, onOpen: () -> Unit) {
    OfferCardItem(offer = offer, isViewed = false, onClick = onOpen, onDismiss = null)
}
