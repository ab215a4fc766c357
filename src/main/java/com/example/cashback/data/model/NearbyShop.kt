package com.example.cashback.data.model

/**
 * Only category, distance and coordinates may be null.
 */
data class NearbyShop(
    val id: Int,
    val name: String,
    val category: String?,  // может быть null
    val mcc: String,
    val distance: Int?,  // расстояние до магазина
    val latitude: Double?,  // координаты магазина (если предоставлены)
    val longitude: Double?
)
