/*
 * Waits 300 ms, then passes its query to the view model's search.
 */
package com.example.cashback.presentation.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DebouncedSearch(
    private val viewModel: SearchViewModel,
    private val newQuery: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during this delay, the search never runs.
        delay(300L)
        viewModel.executeSearch(newQuery)
    }
}
