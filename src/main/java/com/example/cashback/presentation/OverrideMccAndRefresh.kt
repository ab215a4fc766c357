package com.example.cashback.presentation

import androidx.compose.runtime.MutableState

import com.example.cashback.data.model.NearbyShop
import com.example.cashback.presentation.main.viewmodel.MainViewModel

internal suspend fun overrideMccAndRefresh(
    finalizedMcc: String,
    shop: NearbyShop,
    viewModel: MainViewModel,
    shopForMccCheck: MutableState<NearbyShop?>
) { 
    // Both branches send the same value, because in the first finalizedMcc equals shop.mcc.
    val result = if (finalizedMcc == shop.mcc) {
        // Пользователь подтверждает выбор
        viewModel.purchaseRepository.overrideMcc(shop.id, shop.mcc)
    } else {
        // Пользователь выбрал другой вариант
        viewModel.purchaseRepository.overrideMcc(shop.id, finalizedMcc)
    }

    // A failed override is not surfaced here; only success triggers the refresh.
    result.onSuccess {
        // Перезапускаем обновление данных
        viewModel.refresh()
    }
    
    // Скрываем диалог в любом случае после вызова API
    shopForMccCheck.value = null
}
