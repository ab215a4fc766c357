package com.example.cashback.presentation

import com.example.cashback.data.model.NearbyShop

/** Item content type lookup from [contentType] and [items]. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<NearbyShop>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; a null from contentType is passed through unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
