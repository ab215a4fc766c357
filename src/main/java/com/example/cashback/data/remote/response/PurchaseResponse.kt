/*
 * Reply for one purchase; property names are the JSON keys verbatim.
 */
package com.example.cashback.data.remote.response

data class PurchaseResponse(
    val purchase_id: Int,
    val cashback_percent: Int,
    val cashback_amount: Double,
    val message: String
)
