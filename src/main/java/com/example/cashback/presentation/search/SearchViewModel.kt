/*
 * Keeps the search screen state in one StateFlow for the UI to read, and fills it from the
 * repository in two modes: suggestions through search() and shop results through executeSearch().
 * Both modes trim the query, need at least 2 characters and write the trimmed text back to state.
 * Each then launches a coroutine that sets isLoading, clears error, and stores either the returned
 * list or the failure message. refresh() picks the mode by whether the query is blank, and the
 * optional user coordinates go unchanged into every repository call.
 */
package com.example.cashback.presentation.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.repository.SearchRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel(
    private val searchRepository: SearchRepository,
    private val userLat: Double? = null,
    private val userLon: Double? = null
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()
    /**
     * Holds the running suggestions coroutine so the next search() can cancel it; executeSearch
     * does not use it.
     */
    private var suggestionsJob: Job? = null

    fun updateQuery(query: String) {
        _state.update { it.copy(query = query) }
    }

    /**
     * Загрузка подсказок по текущему запросу.
     * Запрос короче 2 символов очищает подсказки.
     */
    fun search() {
        val query = _state.value.query.trim()
        // Example: " a " trims to "a", length 1, so suggestions are cleared and no request is
        // made; the untrimmed query stays in state.
        if (query.length < 2) {
            _state.update { it.copy(suggestions = emptyList(), isLoading = false) }
            return
        }
        if (query != _state.value.query) {
            _state.update { it.copy(query = query) }
        }
        // Cancels an earlier suggestions request still in flight, so its answer is not applied
        // after the newer query's request starts.
        suggestionsJob?.cancel()
        suggestionsJob = viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            searchRepository.getSuggestions(query, userLat, userLon)
                .onSuccess { list -> _state.update { it.copy(suggestions = list, isLoading = false) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    fun refresh() {
        val query = _state.value.query
        // A non-blank query runs the full shop search; a blank one goes to search(), whose trimmed
        // length of 0 clears suggestions.
        if (query.isNotBlank()) {
            executeSearch(query)
        } else {
            search()
        }
    }

    fun executeSearch(query: String) {
        val trimmedQuery = query.trim()
        // Example: " pizza " is stored back as "pizza"; an unchanged query skips the state write.
        if (trimmedQuery != query) {
            _state.update { it.copy(query = trimmedQuery) }
        }
        // Only results are cleared here; suggestions from search() are left as they were.
        if (trimmedQuery.length < 2) {
            _state.update { it.copy(results = emptyList(), isLoading = false) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            searchRepository.searchShops(trimmedQuery, userLat, userLon)
                .onSuccess { list -> _state.update { it.copy(results = list, isLoading = false) } }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }
}
