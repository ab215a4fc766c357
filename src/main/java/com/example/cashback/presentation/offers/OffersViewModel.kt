/*
 * Keeps the offers screen state in one StateFlow, filling it from AppDataCache at construction
 * when cached offers exist and then reloading from OffersRepository. Each successful load writes
 * the fresh list back to the cache and rebuilds the offers list and the dismissed and ordered id
 * sets from each item's notNeeded and added flags. Dismiss and order calls go to the repository
 * first and change the local sets only on success. Failures store the exception message in error.
 */
package com.example.cashback.presentation.offers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.repository.OffersRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OffersViewModel(
    private val offersRepository: OffersRepository
) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy atomically, so coroutines
     * finishing together do not lose each other's changes.
     */
    private val _state = MutableStateFlow(OffersUiState())
    val state: StateFlow<OffersUiState> = _state.asStateFlow()

    /**
     * Starts true so the first refreshOnReturn call does nothing, because init has already started
     * a load.
     */
    private var skipNextResume = true   // первый вызов refreshOnReturn пропускается

    init {
        // Sync check — initialize state immediately if cache exists.
        AppDataCache.offers.value?.let { cached ->
            _state.update {
                // With a cache, the screen shows data at once with no spinner.
                it.copy(
                    isLoading = false,
                    offers = cached.map { dto -> dto.toBankOffer() },
                    dismissedIds = cached.filter { dto -> dto.notNeeded }.map { dto -> dto.id }.toSet(),
                    orderedIds = cached.filter { dto -> dto.added }.map { dto -> dto.id }.toSet()
                )
            }
        }
        // Runs even with a cache, so cached data is refreshed in the background.
        loadOffers()
    }

    /**
     * Если [forceLoading] true — показываем спиннер даже при наличии кеша.
     * Если false — спиннер только когда кеша нет, иначе тихое обновление.
     */
    fun loadOffers(forceLoading: Boolean = false) {
        viewModelScope.launch {
            val hasCache = AppDataCache.offers.value != null
            // For example, with a cache and forceLoading false, isLoading is false; with no cache
            // it is true. The old error is cleared before the fetch.
            _state.update { it.copy(isLoading = !hasCache || forceLoading, error = null) }
            offersRepository.getOffers()
                .onSuccess { offers ->
                    // Обновляем in-memory кеш
                    AppDataCache.offers.value = offers
                    // Server flags replace the local dismissed and ordered sets, but viewedIds is
                    // kept.
                    _state.update {
                        it.copy(
                            offers = offers.map { dto -> dto.toBankOffer() },
                            isLoading = false,
                            // Синхронизируем состояние с сервером
                            dismissedIds = offers.filter { dto -> dto.notNeeded }.map { dto -> dto.id }.toSet(),
                            orderedIds = offers.filter { dto -> dto.added }.map { dto -> dto.id }.toSet()
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    /**
     * Shows the spinner even when cached offers exist.
     */
    fun refresh() = loadOffers(forceLoading = true)

    /** Тихое обновление при возврате на экран; первый вызов пропускается */
    fun refreshOnReturn() {
        // After the first skipped call, each later call does a silent reload.
        if (skipNextResume) { skipNextResume = false; return }
        loadOffers()
    }

    fun selectTab(tab: OffersTab) {
        _state.update { it.copy(selectedTab = tab) }
    }

    fun openOffer(offerId: Int) {
        // Changes only local state, and adding an id twice has no effect.
        _state.update { it.copy(viewedIds = it.viewedIds + offerId) }
    }

    fun dismissOffer(offerId: Int) {
        viewModelScope.launch {
            // If this fails, the sets stay unchanged and only error is set.
            offersRepository.dismissOffer(offerId)
                .onSuccess {
                    _state.update {
                        // Removing the id from orderedIds means it is not in both sets after a
                        // successful dismiss.
                        it.copy(
                            dismissedIds = it.dismissedIds + offerId,
                            orderedIds = it.orderedIds - offerId,
                            viewedIds = it.viewedIds + offerId
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
        }
    }

    fun orderOffer(offerId: Int) {
        viewModelScope.launch {
            // Mirrors dismissOffer: state changes only after the repository reports success.
            offersRepository.orderOffer(offerId)
                .onSuccess {
                    _state.update {
                        // Removing the id from dismissedIds means it is not in both sets after a
                        // successful order.
                        it.copy(
                            orderedIds = it.orderedIds + offerId,
                            dismissedIds = it.dismissedIds - offerId,
                            viewedIds = it.viewedIds + offerId
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
        }
    }
}
