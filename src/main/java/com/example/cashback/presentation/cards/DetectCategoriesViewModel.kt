/*
 * Holds a screenshot URI the user picked, sends it to ScreenshotRepository for analysis, and
 * publishes the outcome as a DetectCategoriesState flow. Only recognised categories that
 * CategoryMatcher maps onto the bank's category list are kept. Call setBankCategories before
 * analyze, because matching uses whatever list is stored when the result arrives. A URI must be
 * picked first, or analyze does nothing. analyze and removeCategory share detectedCategories, and
 * chooseAnother and reset clear it.
 */
package com.example.cashback.presentation.cards

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.repository.ScreenshotRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DetectCategoriesViewModel(
    private val screenshotRepository: ScreenshotRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<DetectCategoriesState>(DetectCategoriesState.Empty)
    val uiState: StateFlow<DetectCategoriesState> = _uiState.asStateFlow()

    /**
     * Set only by onImagePicked and cleared by chooseAnother and reset; while it is null, analyze
     * and removeCategory return without changing state.
     */
    private var pendingUri: Uri? = null
    /**
     * Kept so that a new pick, a rerun or a reset can cancel an analysis still running, so a stale
     * result cannot overwrite the newer state.
     */
    private var analysisJob: Job? = null

    /**
     * Backs the Success state; each emitted state gets a toList copy, so later removals do not
     * alter states already emitted.
     */
    private val detectedCategories = mutableListOf<CategoryPercentItem>()

    private var bankCategories: List<String> = emptyList()

    fun setBankCategories(categories: List<String>) {
        bankCategories = categories
    }

    private fun matchBankCategory(rawCategory: String): String? =
        CategoryMatcher.match(rawCategory, bankCategories)

    fun isPicked(): Boolean = _uiState.value is DetectCategoriesState.Picked

    // выбор пикера — сохраняем uri и переходим в Picked
    fun onImagePicked(uri: Uri) {
        analysisJob?.cancel()
        pendingUri = uri
        _uiState.value = DetectCategoriesState.Picked(uri)
    }

    // обновление из компоновалки — Picked обрабатываем как выбор пикера
    fun onStateChanged(newState: DetectCategoriesState) {
        // Routing Picked through onImagePicked keeps pendingUri and job cancellation in step with
        // the state; assigning it directly would leave analyze with an old or null URI.
        if (newState is DetectCategoriesState.Picked) {
            onImagePicked(newState.uri)
            return
        }
        _uiState.value = newState
    }

    // запуск анализа
    fun analyze() {
        val uri = pendingUri ?: return
        _uiState.value = DetectCategoriesState.Loading

        analysisJob?.cancel()
        analysisJob = viewModelScope.launch {
            screenshotRepository.analyzeScreenshot(uri).onSuccess { raw ->
                val matched = raw.mapNotNull { (name, percent) ->
                    matchBankCategory(name)?.let { CategoryPercentItem(it, percent) }
                }
                // Counts recognised names with no bank match, e.g. 5 raw and 3 matched gives 2,
                // shown as filteredOut.
                val filtered = raw.size - matched.size

                if (matched.isEmpty()) {
                    // Cleared so removeCategory cannot act on results from an earlier screenshot.
                    detectedCategories.clear()
                    _uiState.value = DetectCategoriesState.Error(
                        if (filtered > 0) {
                            "Распознали категорий: $filtered, но ни одной из них нет в каталоге банка"
                        } else {
                            "На скриншоте не найдены категории кэшбэка"
                        }
                    )
                } else {
                    // лучше заменить, чтобы без дублей
                    detectedCategories.clear()
                    detectedCategories.addAll(matched)
                    _uiState.value = DetectCategoriesState.Success(
                        uri = uri,
                        categories = detectedCategories.toList(),
                        filteredOut = filtered
                    )
                }
            }.onFailure {
                detectedCategories.clear()
                _uiState.value = DetectCategoriesState.Error(
                    it.message ?: "Не удалось распознать скриншот"
                )
            }
        }
    }

    fun removeCategory(category: String) {
        val uri = pendingUri ?: return
        detectedCategories.removeAll { it.category == category }
        // Removing the last category yields Error instead of an empty Success.
        _uiState.value = if (detectedCategories.isEmpty()) {
            DetectCategoriesState.Error("Все категории удалены")
        } else {
            // Read before the state is replaced; if the current state is not Success, the count
            // falls back to 0.
            val filtered = (_uiState.value as? DetectCategoriesState.Success)?.filteredOut ?: 0
            DetectCategoriesState.Success(
                uri = uri,
                categories = detectedCategories.toList(),
                filteredOut = filtered
            )
        }
    }

    /**
     * Performs the same steps as reset.
     */
    fun chooseAnother() {
        // очистка и возврат к пустому состоянию
        analysisJob?.cancel()
        analysisJob = null
        pendingUri = null
        detectedCategories.clear()
        _uiState.value = DetectCategoriesState.Empty
    }

    fun reset() {
        analysisJob?.cancel()
        analysisJob = null
        pendingUri = null
        detectedCategories.clear()
        _uiState.value = DetectCategoriesState.Empty
    }
}
