/*
 * Holds one past purchase decoded by Gson, mapping snake_case JSON keys to camelCase properties
 * through SerializedName.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

/**
 * Only shopId is nullable; price and cashback are Double amounts, while percent is a whole-number
 * Int.
 */
data class PurchaseHistoryItem(
    @SerializedName("id") val id: Int,
    @SerializedName("shop_name") val shopName: String,
    @SerializedName("shop_id") val shopId: Int? = null,
    @SerializedName("bank") val bank: String,
    @SerializedName("card") val card: String,
    @SerializedName("category") val category: String,
    @SerializedName("mcc") val mcc: String = "",
    @SerializedName("percent") val percent: Int = 0,
    @SerializedName("price") val price: Double,
    @SerializedName("cashback") val cashback: Double,
    @SerializedName("date") val date: String
)
