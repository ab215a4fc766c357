/*
 * One shop search hit, with property names used directly as JSON keys.
 */
package com.example.cashback.data.remote.response

/**
 * Address, coordinates, category and distance may be null.
 */
data class SearchResultResponse(
    val shop_id: Int,
    val shop_name: String,
    val city: String,
    val address: String?,
    val latitude: Double?,
    val longitude: Double?,
    val mcc: String,
    val category: String?,
    val distance: Double?,
    val has_location: Boolean
)
