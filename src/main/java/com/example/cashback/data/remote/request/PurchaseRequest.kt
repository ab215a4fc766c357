/*
 * Describes a purchase by shop id and MCC code; amount is nullable and may be omitted.
 */
package com.example.cashback.data.remote.request

data class PurchaseRequest(
    val shop_id: Int,
    val mcc: String,
    val amount: Double?
)
