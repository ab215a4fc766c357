package com.example.cashback.presentation.history

import com.example.cashback.data.remote.response.PurchaseHistoryItem

class HistoryScreenItemsDefault2(
    private val key: (Any) -> Any,
    private val items: List<PurchaseHistoryItem>,
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key must accept any item.
     */
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
