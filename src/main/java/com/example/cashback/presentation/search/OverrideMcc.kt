/*
 * Sends the finalized MCC for a shop through the repository and refreshes the view model only when
 * that call succeeds. Afterwards it clears the shared shop state, which ends the pending check.
 */
package com.example.cashback.presentation.search

import androidx.compose.runtime.MutableState
import com.example.cashback.data.remote.response.SearchResultResponse
import com.example.cashback.data.repository.PurchaseRepository
import kotlinx.coroutines.CoroutineScope

internal class OverrideMcc(
    private val repository: PurchaseRepository,
    private val shop: SearchResultResponse,
    private val finalizedMcc: String,
    private val viewModel: SearchViewModel,
    private val shopForMccCheck: MutableState<SearchResultResponse?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The shop id comes from the shop captured at construction, not from the current state
        // value.
        val result = repository.overrideMcc(shop.shop_id, finalizedMcc)
        if (result.isSuccess) {
            viewModel.refresh()
        }
        // The MCC check is cleared whether or not the override succeeded
        shopForMccCheck.value = null
    }
}
