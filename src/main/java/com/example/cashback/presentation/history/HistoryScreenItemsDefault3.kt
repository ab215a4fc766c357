package com.example.cashback.presentation.history

import com.example.cashback.data.remote.response.PurchaseHistoryItem

class HistoryScreenItemsDefault3(
    private val contentType: (Any) -> Any?,
    private val items: List<PurchaseHistoryItem>,
) : Function1<Int, Any?> {
    /**
     * Same lookup as the key function, but a null result passes through unchanged.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
