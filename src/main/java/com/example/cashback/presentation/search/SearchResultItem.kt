/*
 * Renders one search result as a nearby-shop card in a lazy list. It turns the response at the
 * given index into a NearbyShop, filling gaps with defaults. Its payment action writes the shop's
 * MCC and then the shop itself into two shared states, which other code reads to start a payment.
 */
package com.example.cashback.presentation.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.cashback.data.model.NearbyShop
import com.example.cashback.data.remote.response.SearchResultResponse
import com.example.cashback.presentation.NearbyShopCard
import com.example.cashback.utils.AppLocation

class SearchResultItem(
    private val items: List<SearchResultResponse>,
    private val activeMccForPayment: MutableState<String?>,
    private val selectedShopForPayment: MutableState<SearchResultResponse?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so it must come from the same list that sized the lazy
        // list. A null category shows a fixed placeholder label, and a null distance stays null.
        val shop = items[index]
        // Missing coordinates fall back to the current location
        val nearbyShop =
            NearbyShop(
                id = shop.shop_id,
                name = shop.shop_name,
                category = shop.category ?: "Без категории",
                mcc = shop.mcc,
                distance = shop.distance?.toInt(),
                latitude = shop.latitude ?: AppLocation.latitude,
                longitude = shop.longitude ?: AppLocation.longitude,
            )
        NearbyShopCard(
            shop = nearbyShop,
            onMakePayment = {
                activeMccForPayment.value = shop.mcc
                selectedShopForPayment.value = shop
            },
            modifier = Modifier.padding(horizontal = 15.dp),
            testTag = "search_result_card",
        )
    }
}
