/*
 * Holds one offer object parsed from JSON by Gson. Each @SerializedName binds a snake_case key to
 * a camelCase property. The bank and service bonuses each come as a label plus a value, and both
 * parts are strings.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

/**
 * The last five parameters have defaults, so Kotlin code can build an offer while passing only the
 * first ten fields.
 */
data class OfferResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("bank") val bank: String,
    @SerializedName("card") val card: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("description") val description: String,
    @SerializedName("shop_label") val shopLabel: String,
    @SerializedName("bank_bonus_label") val bankBonusLabel: String,
    @SerializedName("bank_bonus_value") val bankBonusValue: String,
    @SerializedName("service_bonus_label") val serviceBonusLabel: String,
    @SerializedName("service_bonus_value") val serviceBonusValue: String,
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("conditions") val conditions: String = "",
    @SerializedName("not_needed") val notNeeded: Boolean = false,
    @SerializedName("added") val added: Boolean = false,
    @SerializedName("completed") val completed: Boolean = false
)
