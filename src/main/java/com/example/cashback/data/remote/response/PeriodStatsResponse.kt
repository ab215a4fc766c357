/*
 * Holds a user's cashback figures for one period, with dates kept as strings and amounts as
 * doubles.
 */
package com.example.cashback.data.remote.response

data class PeriodStatsResponse(
    val user_id: Int,
    val period_type: String?,
    val start_date: String,
    val end_date: String,
    val total_cashback: Double,
    val period_cashback: Double,
    val period_spent: Double,
    val period_percent: Double
)
