/*
 * Maps a list index to the content type of the offer at that index.
 */
package com.example.cashback.presentation.offers

internal class ItemContentTypeFunction(
    private val contentType: (BankOffer) -> Any?,
    private val items: List<BankOffer>
) : (Int) -> Any? {
    /**
     * Throws if the index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
