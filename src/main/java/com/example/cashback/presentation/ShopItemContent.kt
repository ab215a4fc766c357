/*
 * Renders the shop at one list index as a NearbyShopCard and wires its callbacks to shared screen
 * state. A long press puts the shop in edit mode. A title click queues an MCC check, and a payment
 * click records the shop and its MCC for payment.
 */
package com.example.cashback.presentation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.cashback.data.model.NearbyShop

@Composable
internal fun LazyItemScope.ShopItemContent(
    items: List<NearbyShop>,
    index: Int,
    longPressedShop: MutableState<NearbyShop?>,
    activeMccForPayment: MutableState<String?>,
    selectedShopForPayment: MutableState<NearbyShop?>,
    shopForMccCheck: MutableState<NearbyShop?>
) {
    val shop = items[index]
    // Keyed on shop, so the lambda is rebuilt when a different shop lands at this index.
    val onMakePayment = remember(shop) {
        {
            // Clearing the long-pressed shop leaves edit mode before the payment state is set.
            longPressedShop.value = null
            activeMccForPayment.value = shop.mcc
            selectedShopForPayment.value = shop
        }
    }
    val onLongClick = remember(shop) {
        {
            longPressedShop.value = shop
        }
    }
    val onTitleClick = remember(shop) {
        {
            shopForMccCheck.value = shop
            longPressedShop.value = null
        }
    }
    // Edit mode compares ids, so only the long-pressed shop's card shows it.
    NearbyShopCard(
        shop = shop,
        onMakePayment = onMakePayment,
        onLongClick = onLongClick,
        isEditMode = longPressedShop.value?.id == shop.id,
        onTitleClick = onTitleClick,
        modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 15.dp)
    )
}
