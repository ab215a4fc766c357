/*
 * Saves a purchase while a loading flag is set. On success it hides the sheet in its own coroutine
 * and reports the purchase id only once the sheet is gone. On failure it stores the error message.
 */
package com.example.cashback.presentation.shop

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import com.example.cashback.data.repository.PurchaseRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun savePurchaseAndClose(
    purchaseRepository: PurchaseRepository,
    shopId: Int,
    mcc: String,
    isLoading: MutableState<Boolean>,
    amount: MutableState<String>,
    scope: CoroutineScope,
    sheetState: SheetState,
    allowHide: MutableState<Boolean>,
    onSaveSuccess: (purchaseId: Int, mcc: String) -> Unit,
    error: MutableState<String?>
) {
    isLoading.value = true
    // Text that is not a number becomes null and is passed to the repository unchanged.
    val amountValue = amount.value.toDoubleOrNull()
    purchaseRepository.savePurchase(shopId, mcc, amountValue).fold(
        onSuccess = { response ->
            isLoading.value = false
            // Сначала закрываем шторку, и только после ее полного закрытия переходим к следующему шагу.
            scope.launch { hideSheetAndAllowHide(sheetState, allowHide) }
                .invokeOnCompletion {
                    // invokeOnCompletion also runs when the hide coroutine is cancelled, so
                    // allowHide is cleared either way. The callback fires only if the sheet
                    // actually ended up hidden.
                    allowHide.value = false
                    if (!sheetState.isVisible) {
                        onSaveSuccess(response.purchase_id, mcc)
                    }
                }
        },
        onFailure = { e ->
            error.value = e.message
            isLoading.value = false
        }
    )
}
