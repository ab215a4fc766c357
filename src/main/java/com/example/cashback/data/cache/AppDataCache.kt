/*
 * Process-wide in-memory cache that holds loaded responses as state flows, the last known
 * coordinates, and offer image bytes in an LRU cache. Callers read and write the flows directly,
 * and clear resets every one of them.
 */
package com.example.cashback.data.cache

import android.util.LruCache
import com.example.cashback.data.remote.response.CashbackSettingResponse
import com.example.cashback.data.remote.response.OfferResponse
import com.example.cashback.data.remote.response.PeriodStatsResponse
import com.example.cashback.data.remote.response.PurchaseHistoryResponse
import kotlinx.coroutines.flow.MutableStateFlow

object AppDataCache {
    /**
     * A null value means nothing is loaded yet, so a null can be told apart from an empty list.
     */
    val cards = MutableStateFlow<List<CashbackSettingResponse>?>(null)
    val offers = MutableStateFlow<List<OfferResponse>?>(null)
    val monthStats = MutableStateFlow<PeriodStatsResponse?>(null)
    val history = MutableStateFlow<PurchaseHistoryResponse?>(null)
    val banksCatalog = MutableStateFlow<Map<String, List<String>>?>(null)

    /**
     * Marked volatile so that a value written on one thread becomes visible to readers on other
     * threads.
     */
    @Volatile
    var lastLatitude: Double? = null
    @Volatile
    var lastLongitude: Double? = null

    private const val OFFER_IMAGE_CACHE_BYTES = 25 * 1024 * 1024
    val offerImages = object : LruCache<String, ByteArray>(OFFER_IMAGE_CACHE_BYTES) {
        // Each entry counts as its byte length, so 25 MiB caps total image bytes rather than the
        // number of entries.
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    /**
     * Sets every flow back to null, so anything collecting them sees the not-loaded state again.
     */
    fun clear() {
        cards.value = null
        offers.value = null
        monthStats.value = null
        history.value = null
        banksCatalog.value = null
        lastLatitude = null
        lastLongitude = null
        offerImages.evictAll()
    }
}
