/*
 * Holds the main screen's UI state in one StateFlow and fills it from two loads: cashback
 * statistics for the selected period, and shops near the user's position. loadData keeps at most
 * one stats request running in statsJob and stores month results in AppDataCache, so a new
 * instance can show them at once. loadNearbyShops does the same for shops with shopsJob. Position
 * is read from state first, then AppDataCache, then GeoCache, and updateLocation writes each new
 * fix to both caches. Every finished stats load, whether it succeeds or fails, starts a fresh shop
 * lookup.
 */
package com.example.cashback.presentation.main.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.local.GeoCache
import com.example.cashback.data.repository.PurchaseRepository
import com.example.cashback.utils.DateUtils
import com.example.cashback.utils.Period
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    val purchaseRepository: PurchaseRepository,
    private val userId: Int
) : ViewModel() {

    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    /**
     * Each load cancels the job stored here before it launches a new one, so only the latest
     * request of each kind keeps running.
     */
    private var statsJob: Job? = null
    private var shopsJob: Job? = null

    init {
        // Only month statistics are ever written to AppDataCache, so the seeded label is always
        // the month label.
        AppDataCache.monthStats.value?.let { cached ->
            _state.update {
                it.copy(
                    totalCashback = cached.total_cashback,
                    periodCashback = cached.period_cashback,
                    periodPercent = cached.period_percent,
                    periodLabel = DateUtils.formatPeriod(Period.MONTH),
                    isLoading = false
                )
            }
        }

        // When the selected period is MONTH and the cache was seeded, loadData keeps isLoading
        // false, so the cached numbers stay visible while the request runs.
        loadData()

        viewModelScope.launch {

            val cachedPos = GeoCache.loadPosition()

            // In-memory coordinates take precedence over the persisted position
            val lat = AppDataCache.lastLatitude ?: cachedPos?.first
            val lon = AppDataCache.lastLongitude ?: cachedPos?.second

            if (lat != null && lon != null) {

                // Written back so that loadNearbyShops, which falls back to AppDataCache, also
                // sees a position that was only persisted.
                AppDataCache.lastLatitude = lat
                AppDataCache.lastLongitude = lon

                _state.update {
                    it.copy(
                        latitude = lat,
                        longitude = lon
                    )
                }
            }

            // Persisted shops are shown immediately and marked as loaded, and the live lookup
            // below then replaces them.
            GeoCache.loadShops()?.let { shops ->
                _state.update {
                    it.copy(
                        nearbyShops = shops,
                        shopsLoaded = true
                    )
                }
            }

            // This can overlap the lookup that loadData starts when it finishes, but each call
            // cancels the previous shopsJob.
            loadNearbyShops()
        }
    }

    fun setPeriod(period: Period) {
        _state.update {
            it.copy(selectedPeriod = period)
        }
        loadData()
    }

    /**
     * Changes state only and makes no request.
     */
    fun setCategoryFilter(category: String?) {
        _state.update {
            it.copy(categoryFilter = category)
        }
    }

    //Geo loc
    fun updateLocation(lat: Double, lon: Double) {
        AppDataCache.lastLatitude = lat
        AppDataCache.lastLongitude = lon

        // Persisting runs in its own coroutine, so it does not delay the state update or the shop
        // lookup below.
        viewModelScope.launch {
            GeoCache.savePosition(lat, lon)
        }

        _state.update {
            it.copy(
                latitude = lat,
                longitude = lon
            )
        }

        loadNearbyShops()
    }

    /**
     * Clears only the spinner, so any shops already loaded or cached stay in state.
     */
    fun onLocationUnavailable() {
        _state.update {
            it.copy(
                isShopsLoading = false
            )
        }
    }


    fun refresh() {
        // forceLoading shows the spinner even when month figures are cached.
        loadData(forceLoading = true)
        loadNearbyShops()
    }

    /** Shops */

    private fun loadNearbyShops() {

        // Coordinates in state win over the in-memory cache. If neither source has both values, no
        // request is made and the spinner is cleared.
        val lat = _state.value.latitude ?: AppDataCache.lastLatitude
        val lon = _state.value.longitude ?: AppDataCache.lastLongitude


        if (lat == null || lon == null) {
            _state.update {
                it.copy(isShopsLoading = false)
            }
            return
        }

        shopsJob?.cancel()
        shopsJob = viewModelScope.launch {
            _state.update {
                it.copy(isShopsLoading = true)
            }
            val result = purchaseRepository.getNearbyShops(
                userId = userId,
                latitude = lat,
                longitude = lon
            )

            // Saved to GeoCache so that the next init can show them before the network answers.
            result.onSuccess { shops ->
                GeoCache.saveShops(shops)
                _state.update {
                    it.copy(
                        nearbyShops = shops,
                        isShopsLoading = false,
                        shopsLoaded = true
                    )
                }
            }
            // On failure, the previous nearbyShops and shopsLoaded are kept unchanged.
            result.onFailure {
                _state.update {
                    it.copy(
                        isShopsLoading = false
                    )
                }
            }
        }
    }

    /** Cashback stats*/

    private fun loadData(forceLoading: Boolean = false) {
        statsJob?.cancel()

        // Captured before the launch, so the request and the staleness checks below use the period
        // that was selected when the load started.
        val currentPeriod = _state.value.selectedPeriod

        statsJob = viewModelScope.launch {

            // Example: MONTH with cached stats and forceLoading false gives isLoading false, while
            // refresh passes true and shows the spinner anyway. Any other period always shows it.
            val monthCacheAvailable =
                currentPeriod == Period.MONTH &&
                        AppDataCache.monthStats.value != null

            _state.update {
                it.copy(
                    isLoading = !monthCacheAvailable || forceLoading,
                    error = null
                )
            }

            try {
                val dates = DateUtils.getPeriodDates(currentPeriod)

                Log.d("MainViewModel", "Period: ${_state.value.selectedPeriod}")
                Log.d("MainViewModel", "Start: ${dates.startDate}")
                Log.d("MainViewModel", "End:   ${dates.endDate}")

                // Maps the enum to the period name the repository expects.
                val periodString = when (currentPeriod) {
                    Period.DAY -> "day"
                    Period.WEEK -> "week"
                    Period.MONTH -> "month"
                    Period.YEAR -> "year"
                }

                val result = purchaseRepository.getStatsByPeriod(
                    userId = userId,
                    periodType = periodString
                )

                result.onSuccess { stats ->
                    // Ignore responses for a period that is no longer selected
                    if (_state.value.selectedPeriod != currentPeriod) return@onSuccess

                    // A WEEK, DAY or YEAR response leaves AppDataCache.monthStats unchanged.
                    if (currentPeriod == Period.MONTH) {
                        AppDataCache.monthStats.value = stats
                    }

                    _state.update {
                        it.copy(
                            isLoading = false,
                            totalCashback = stats.total_cashback,
                            periodCashback = stats.period_cashback,
                            periodPercent = stats.period_percent,
                            periodLabel = DateUtils.formatPeriod(currentPeriod)
                        )
                    }

                    loadNearbyShops()
                }

                result.onFailure { throwable ->
                    if (_state.value.selectedPeriod != currentPeriod) return@onFailure

                    _state.update {
                        it.copy(
                            isLoading = false,
                            error = throwable.message
                        )
                    }
                    loadNearbyShops()
                }

            } catch (e: CancellationException) {
                // Rethrown so that a cancelled statsJob ends quietly instead of reaching the
                // handler below and setting error.
                throw e
            } catch (e: Exception) {
                Log.w("MainViewModel", "Exception: ${e.message}")

                // Unlike a failed Result, whose message may be null, a thrown exception gets a
                // fallback text when it has no message.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Ошибка загрузки данных"
                    )
                }
                loadNearbyShops()
            }
        }
    }
}
