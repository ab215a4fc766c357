/*
 * Pairs a user id with that user's total cashback amount.
 */
package com.example.cashback.data.remote.response

data class TotalCashbackResponse(
    val user_id: Int,
    val total_cashback: Double
)
