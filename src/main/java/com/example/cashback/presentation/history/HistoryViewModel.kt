/*
 * Holds the purchase-history screen state and rebuilds it from repository responses. On creation
 * it first shows any response already held in AppDataCache, then starts a load. Every filter
 * change, edit or delete updates the state and calls loadHistory. loadHistory cancels the previous
 * request and fetches with the current filters. applyResponse passes each response through
 * aggregateHistory, which groups purchases into labelled days and per-card spending shares. A
 * failed load keeps the data already shown and only sets an error message.
 */
package com.example.cashback.presentation.history

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.cache.PrefetchManager
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.data.remote.response.PurchaseHistoryResponse
import com.example.cashback.data.repository.PurchaseRepository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val repository: PurchaseRepository
) : ViewModel() {

    private val TAG = "HistoryViewModel"
    private val isoFmt = DateTimeFormatter.ISO_LOCAL_DATE

    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()
    private var skipNextResume = true
    /**
     * loadHistory cancels this job before launching the next one, so a superseded request stops
     * once cancellation takes effect instead of applying stale results.
     */
    private var loadJob: Job? = null

    init {
        AppDataCache.history.value?.let { cached ->
            applyResponse(cached)
        }
        loadHistory()
    }

    fun loadHistory(forceLoading: Boolean = false) {
        // The filters are read once, before the launch. A filter change made later reaches the
        // server only through its own loadHistory call.
        val filters = _state.value
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val cacheExists = AppDataCache.history.value != null
            // The loader appears only when nothing is cached yet or the caller forces it.
            // Otherwise the cached list stays visible while refetching. The error is cleared on
            // every attempt.
            _state.update { it.copy(isLoading = !cacheExists || forceLoading, error = null) }

            // Missing period bounds fall back to PrefetchManager's range. Both bounds are sent as
            // ISO yyyy-MM-dd strings.
            val start = filters.startDate ?: PrefetchManager.HISTORY_START_DATE
            val end = filters.endDate ?: PrefetchManager.HISTORY_END_DATE
            repository.getHistory(
                start.format(isoFmt),
                end.format(isoFmt),
                filters.selectedBank,
                filters.selectedCategory
            ).onSuccess { applyResponse(it) }
            .onFailure { err ->
                _state.update { it.copy(isLoading = false, error = err.message) }
            }
        }
    }

    /** Полный рефетч с лоадером. */
    fun refresh() {
        loadHistory(forceLoading = true)
    }

    /**
     * «Фоновый» рефетч при возврате на экран.
     * Пропускает самый первый вызов, потому что `init` уже запросил.
     */
    fun refreshOnReturn() {
        if (skipNextResume) {
            skipNextResume = false
            return
        }
        loadHistory()
    }

    /** Update the price of an existing purchase, then reload the history. */
    fun updatePurchase(id: Int, price: Double) {
        viewModelScope.launch {
            repository.updatePurchase(id, price)
                .onFailure { err -> Log.w(TAG, "updatePurchase($id) failed: $err") }
            // The history reloads whether or not the update succeeded. A failure is only logged
            // and never reaches state.error. This job is not tracked in loadJob.
            loadHistory()
        }
    }

    /** Удалить покупку и перезагрузить историю. */
    fun deletePurchase(id: Int) {
        viewModelScope.launch {
            repository.deletePurchase(id)
                .onFailure { err -> Log.w(TAG, "deletePurchase($id) failed: $err") }
            // As in updatePurchase, a failed delete is only logged before the reload.
            loadHistory()
        }
    }

    /**
     * Раскладывает ответ истории покупок на всё, что рисует History-экран:
     * фильтры, итоги периода, доли карт и сгруппированную по дням ленту.
     */
    private fun applyResponse(resp: PurchaseHistoryResponse) {
        // The Сегодня/Вчера labels are computed against the device's date at the moment a response
        // is applied, including a cached one shown in init.
        val aggregate = aggregateHistory(resp.purchases, LocalDate.now())

        // Only the data fields and isLoading are replaced. The filter selections stay as they are,
        // and the error stays as loadHistory left it.
        _state.update {
            it.copy(
                availableBanks = resp.availableBanks,
                availableCategories = resp.availableCategories,
                totalSpent = resp.totalSpent,
                totalCashback = resp.totalCashback,
                cardShares = aggregate.cardShares,
                dayGroups = aggregate.dayGroups,
                isLoading = false
            )
        }
    }

    /**
     * Each setter writes its filter before reloading, because loadHistory reads the filters back
     * from the state.
     */
    fun setPeriod(start: LocalDate?, end: LocalDate?) {
        _state.update { it.copy(startDate = start, endDate = end) }
        loadHistory()
    }

    fun selectBank(bank: String?) {
        _state.update { it.copy(selectedBank = bank) }
        loadHistory()
    }

    fun selectCategory(category: String?) {
        _state.update { it.copy(selectedCategory = category) }
        loadHistory()
    }
}

/**
 * Indexed directly by monthValue (1–12), so index 0 is an unused placeholder. These are the
 * genitive forms used in labels such as "5 мая".
 */
private val MONTH_DAY = listOf(
    "", "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря"
)

/**
 * Nominative month names, also indexed by monthValue and attached to each day group.
 */
private val MONTH_NAME = listOf(
    "", "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
)

/**
 * Группирует покупки по дням (с подписями «Сегодня»/«Вчера») и считает
 * доли трат по картам (или банкам, если карта не указана), по убыванию суммы.
 */
fun aggregateHistory(purchases: List<PurchaseHistoryItem>, today: LocalDate): HistoryAggregate {
    val yesterday = today.minusDays(1)

    // LocalDate.parse expects ISO dates and throws otherwise. Groups are per date, so the same day
    // of different years stays apart, and keep the order in which their dates first appear.
    val dayGroups = purchases.groupBy { item -> LocalDate.parse(item.date) }.map { (date, items) ->
        val label = when (date) {
            today -> "Сегодня"
            yesterday -> "Вчера"
            else -> "${date.dayOfMonth} ${MONTH_DAY[date.monthValue]}"
        }
        PurchaseDayGroup(label, MONTH_NAME[date.monthValue], items)
    }

    // A purchase with a blank card is counted under its bank name. A card and a bank with the same
    // text therefore share one slice.
    val byCard = purchases.groupBy { item -> item.card.ifBlank { item.bank } }
        .map { (card, items) ->
            var amount = 0.0
            for (item in items) amount += item.price
            // The fraction stays 0 here and is filled in once the grand total is known.
            CardShare(card, amount, 0f)
        }
        .sortedByDescending { it.amount }

    var total = 0.0
    for (share in byCard) total += share.amount

    // A zero or negative total yields no shares, which avoids a division by zero. For example,
    // amounts 300 and 100 give a total of 400 and fractions 0.75 and 0.25.
    val cardShares = if (total > 0.0) {
        byCard.map { it.copy(fraction = (it.amount / total).toFloat()) }
    } else {
        emptyList()
    }

    return HistoryAggregate(dayGroups, cardShares)
}
