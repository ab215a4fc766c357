package com.example.cashback.presentation.offers

/**
 * An offer as the offers screens show it, built from OfferResponse by toBankOffer. Whether it is
 * dismissed or ordered is kept in OffersUiState, not here.
 */
data class BankOffer(
    val id: Int,
    val bankName: String,
    val productName: String,
    val description: String,
    val shopLabel: String,
    val bankBonusLabel: String,
    val bankBonusValue: String,
    val serviceBonusLabel: String,
    val serviceBonusValue: String,
    val imageUrl: String,
    val conditions: String
)
