package com.example.cashback.data.remote

/** Ответ сервера на обновление покупки */
data class PurchaseUpdateResponse(
    val purchase_id: Int,
    val price: Double,
    val cashback: Double,
    val message: String
)
