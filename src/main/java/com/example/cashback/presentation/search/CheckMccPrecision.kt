/*
 * Asks the repository whether a shop's MCC is only approximate and, if it is, publishes that shop
 * into shared state. A failed call or any other answer leaves that state unchanged.
 */
package com.example.cashback.presentation.search

import androidx.compose.runtime.MutableState
import com.example.cashback.data.remote.response.SearchResultResponse
import com.example.cashback.data.repository.PurchaseRepository
import kotlinx.coroutines.CoroutineScope

internal class CheckMccPrecision(
    private val repository: PurchaseRepository,
    private val shop: SearchResultResponse,
    private val shopForMccCheck: MutableState<SearchResultResponse?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = repository.getMccPrecision(shop.shop_id)
        if (result.isSuccess) {
            val response = result.getOrThrow()
            // The flag is nullable, so null counts as not approximate.
            if (response.is_approximate_mcc == true) {
                shopForMccCheck.value = shop
            }
        }
    }
}
