/*
 * Best-card result for an MCC; bank, card and category are nullable and may be absent.
 */
package com.example.cashback.data.remote.response

data class BestCardResponse(
    val bank: String?,
    val card: String?,
    val percent: Int,
    val category: String?,
    val mcc: String,
    val is_approximate: Boolean
)
