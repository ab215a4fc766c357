/*
 * Loads cards, offers, the bank catalog, optional month stats and purchase history into
 * AppDataCache in the background, each request in its own child coroutine under one parent job.
 * prefetchAll starts that parent job under a lock and does nothing while it is still active. reset
 * cancels it, so the next prefetchAll starts over. Each request is wrapped in runCatching, so a
 * failed request leaves its cache value as it was.
 */
package com.example.cashback.data.cache

import com.example.cashback.data.remote.RetrofitClient
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PrefetchManager {

    /**
     * Both bounds are sent as ISO yyyy-MM-dd strings, so a single history request spans 2000-01-01
     * to 2100-01-01.
     */
    val HISTORY_START_DATE: LocalDate = LocalDate.of(2000, 1, 1)
    val HISTORY_END_DATE: LocalDate = LocalDate.of(2100, 1, 1)

    // Хранится на уровне приложения
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = RetrofitClient.instance

    private var prefetchJob: Job? = null
    private val runningLock = Any()

    fun prefetchAll(userId: Int?) {
        synchronized(runningLock) {
            // While a prefetch is still running, repeat calls return at once; a completed or
            // cancelled job is replaced by a new launch.
            if (prefetchJob?.isActive == true) return
            prefetchJob = scope.launch {
                launch { prefetchCards() }            // список банковских карт
                launch { prefetchOffers() }           // список предложений с баннерами
                launch { prefetchBanksCatalog() }     // справочник банков
                // Month stats need a user id, so a null userId skips only this load.
                if (userId != null) launch { prefetchMonthStats(userId) } // статистика за месяц
                launch { prefetchHistory() }          // история покупок (широкий диапазон)
            }
        }
    }

    // --- Отдельные предзагрузки (пишем в AppDataCache) ---

    // Банковские карты
    private suspend fun prefetchCards() {
        runCatching { api.getUserCards() }
            .onSuccess { AppDataCache.cards.value = it }
    }

    // Предложения с баннерами
    private suspend fun prefetchOffers() {
        runCatching { api.getOffers() }
            .onSuccess { list ->
                AppDataCache.offers.value = list
                // Прогрев байтов баннеров
                list.forEach { offer ->
                    val url = offer.imageUrl.takeIf { it.isNotEmpty() }
                        ?.let { RetrofitClient.absoluteUrl(it) } ?: return@forEach
                    // Only banners missing from the cache are downloaded; a null from fetchBytes
                    // stores nothing, so a later run tries that url again.
                    if (AppDataCache.offerImages.get(url) == null) {
                        RetrofitClient.fetchBytes(url)?.let { AppDataCache.offerImages.put(url, it) }
                    }
                }
            }
    }

    // Справочник банков
    private suspend fun prefetchBanksCatalog() {
        runCatching { api.getBanksCatalog() }
            .onSuccess { AppDataCache.banksCatalog.value = it }
    }

    // Статистика
    private suspend fun prefetchMonthStats(userId: Int) {
        runCatching { api.getStatsByPeriod(periodType = "month", userId = userId) }
            .onSuccess { AppDataCache.monthStats.value = it }
    }

    private suspend fun prefetchHistory() {
        runCatching {
            api.getPurchaseHistory(
                startDate = HISTORY_START_DATE.toString(), // "YYYY-MM-DD"
                endDate = HISTORY_END_DATE.toString()      // "YYYY-MM-DD"
            )
        }.onSuccess { AppDataCache.history.value = it }
    }

    /** Полный сброс */
    fun reset() {
        synchronized(runningLock) {
            // Cancelling the parent also cancels its child loads, and clearing the field lets the
            // next prefetchAll launch afresh; data already cached is kept.
            prefetchJob?.cancel()
            prefetchJob = null
        }
    }
}
