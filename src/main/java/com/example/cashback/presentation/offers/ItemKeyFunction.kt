/*
 * Maps a list index to the key computed for the offer at that index.
 */
package com.example.cashback.presentation.offers

internal class ItemKeyFunction(
    private val key: (BankOffer) -> Any,
    private val items: List<BankOffer>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
