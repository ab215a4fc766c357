/*
 * Holds one card as parsed from server JSON, with Gson mapping the snake_case keys to these fields
 * and nesting its category list.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

data class UserCardResponse(
    @SerializedName("card_id") val cardId: Int,
    @SerializedName("bank_name") val bankName: String,
    @SerializedName("card_name") val cardName: String,
    @SerializedName("categories") val categories: List<CardCategoryResponse>
)
