/*
 * Holds one immutable search state. By default the query is empty, there are no suggestions or
 * results, nothing is loading and there is no error.
 */
package com.example.cashback.presentation.search

import com.example.cashback.data.remote.response.SearchResultResponse
import com.example.cashback.data.remote.response.SuggestionResponse

data class SearchUiState(
    val query: String = "",
    val suggestions: List<SuggestionResponse> = emptyList(),
    val results: List<SearchResultResponse> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
