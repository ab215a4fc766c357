/*
 * Gives every offer the same null content type.
 */
package com.example.cashback.presentation.offers

internal object NullContentType : (BankOffer) -> Any? {
    override fun invoke(item: BankOffer) = null
}
