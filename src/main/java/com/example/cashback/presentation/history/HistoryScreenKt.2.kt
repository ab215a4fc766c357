package com.example.cashback.presentation.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.presentation.OfferCard
import com.example.cashback.presentation.offers.BankOffer
import com.example.cashback.presentation.offers.OffersViewModel
import java.time.LocalDate

private fun isDatePickerVisible(state: MutableState<Boolean>) = state.value
private fun setDatePickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isEditDialogVisible(state: MutableState<Boolean>) = state.value
private fun setEditDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun selectedForEdit(state: MutableState<PurchaseHistoryItem?>) = state.value
private fun selectedForDelete(state: MutableState<PurchaseHistoryItem?>) = state.value

// Without a selected period the picker opens on the current month up to today.
private fun openPeriodPicker(controller: NavController, state: State<HistoryUiState>) {
    // Start and end fall back independently, so a stored start with no end still ends today.
    val start = historyUiState(state).startDate ?: LocalDate.now().withDayOfMonth(1)
    val end = historyUiState(state).endDate ?: LocalDate.now()
    // LocalDate interpolates in ISO-8601 year-month-day form, which LocalDate.parse reads back.
    controller.navigate("period_picker?startDate=$start&endDate=$end")
}

@Composable
private fun LazyItemScope.offerItem(
    offer: BankOffer,
    model: OffersViewModel,
    controller: NavController
) {
    OfferCard(
        offer = offer,
        onOpen = { model.openOffer(offer.id); controller.navigate("offer/${offer.id}") }
    )
}

private fun updatePurchaseAndClose(
    model: HistoryViewModel,
    item: PurchaseHistoryItem,
    state: MutableState<PurchaseHistoryItem?>,
    amount: Double
) {
    model.updatePurchase(item.id, amount)
    // The id is read from the item argument, not the state, so clearing the selection afterwards
    // cannot change which purchase was updated.
    setSelectedForEdit(state, null)
}

private fun deletePurchaseAndClose(
    model: HistoryViewModel,
    item: PurchaseHistoryItem,
    state: MutableState<PurchaseHistoryItem?>
) {
    model.deletePurchase(item.id)
    setSelectedForDelete(state, null)
}
