/*
 * Draws one offer row inside a lazy list. It picks the offer by index, reads its viewed flag from
 * the current UI state, and passes remembered open and dismiss callbacks to OfferCardItem.
 */
package com.example.cashback.presentation.offers

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
internal fun LazyItemScope.OffersItem(
    items: List<BankOffer>,
    index: Int,
    viewModel: OffersViewModel,
    navController: NavController,
    state: State<OffersUiState>,
    offerToDismiss: MutableState<BankOffer?>
) {
    val offer = items[index]
    // Reading state.value here makes this row recompose whenever the UI state changes.
    val viewed = state.value.isViewed(offer.id)
    // The action is built again only when viewModel, offer or navController change, so
    // recomposition keeps the same click handler.
    val onOpen = remember(viewModel, offer, navController) {
        OpenOfferAction(viewModel, offer, navController)
    }
    // Keyed only on the offer.
    val onDismiss = remember(offer) {
        DismissOfferAction(offer, offerToDismiss)
    }

    OfferCardItem(
        offer = offer,
        isViewed = viewed,
        onClick = onOpen,
        onDismiss = onDismiss,
        modifier = Modifier.padding(horizontal = 15.dp)
    )
}
