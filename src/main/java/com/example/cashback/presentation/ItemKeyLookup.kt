package com.example.cashback.presentation

import com.example.cashback.data.model.NearbyShop

/** Lazy list item key lookup from [key] and [items]. */
internal class ItemKeyLookup(
    private val key: (NearbyShop) -> Any,
    private val items: List<NearbyShop>
) : (Int) -> Any {
    /**
     * Maps an index to the key of the shop there; index must be in range.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
