package com.example.cashback.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.example.cashback.data.remote.response.PurchaseHistoryItem

// Row content for the purchase list: edit and delete mark the purchase in the screen state
class HistoryScreenItemsDefault4(
    private val items: List<PurchaseHistoryItem>,
    private val editingPurchaseState: MutableState<PurchaseHistoryItem?>,
    private val deletingPurchaseState: MutableState<PurchaseHistoryItem?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Index must be within items. The purchase is captured, so the callbacks mark this row's
        // item.
        val purchase = items.get(index)
        // Edit and delete set separate states, so both can hold a purchase at once.
        SwipeablePurchaseItem(
            purchase = purchase,
            onEdit = {
                editingPurchaseState.value = purchase
            },
            onDelete = {
                deletingPurchaseState.value = purchase
            },
            composer,
            0
        )
    }
}
