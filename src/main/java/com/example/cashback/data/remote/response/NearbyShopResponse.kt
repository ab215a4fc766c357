/*
 * Carries one shop entry from a remote response; address, coordinates, category and distance may
 * be null.
 */
package com.example.cashback.data.remote.response

data class NearbyShopResponse(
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
