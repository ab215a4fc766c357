/*
 * Converts an OfferResponse from the remote layer into the BankOffer model for the offers screen,
 * copying each field one to one and renaming bank to bankName.
 */
package com.example.cashback.presentation.offers

import com.example.cashback.data.remote.response.OfferResponse

internal fun OfferResponse.toBankOffer(): BankOffer = BankOffer(
    id = id,
    bankName = bank,
    productName = productName,
    description = description,
    shopLabel = shopLabel,
    bankBonusLabel = bankBonusLabel,
    bankBonusValue = bankBonusValue,
    serviceBonusLabel = serviceBonusLabel,
    serviceBonusValue = serviceBonusValue,
    imageUrl = imageUrl,
    conditions = conditions
)
