/*
 * Maps one card category from snake_case JSON keys to camelCase properties through Gson's
 * SerializedName.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

data class CardCategoryResponse(

    @SerializedName("category_name")
    val categoryName: String,

    @SerializedName("percent")
    val percent: Int,

    @SerializedName("is_elevated")
    val isElevated: Boolean
)
