/*
 * Asks the repository whether a shop's MCC is approximate and puts the shop into shopForMccCheck
 * only when the call succeeds and flags it approximate. Failed calls and precise answers leave the
 * state untouched.
 */
package com.example.cashback.presentation

import androidx.compose.runtime.MutableState

import com.example.cashback.data.model.NearbyShop
import com.example.cashback.presentation.main.viewmodel.MainViewModel

internal suspend fun checkMccPrecision(
    viewModel: MainViewModel,
    shop: NearbyShop,
    shopForMccCheck: MutableState<NearbyShop?>
) { 
    val precisionResult = viewModel.purchaseRepository.getMccPrecision(shop.id)
    // Если ошибка, просто не показываем диалог, чтобы не мешать пользователю.
    if (precisionResult.isSuccess && precisionResult.getOrNull()?.is_approximate_mcc == true) {
        shopForMccCheck.value = shop
    }
}
