/*
 * One category detected in a screenshot; percent is a Double and originalText may be null.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

data class DetectedCategory(
    @SerializedName("category")
    val category: String,

    @SerializedName("percent")
    val percent: Double,

    @SerializedName("original_text")
    val originalText: String?
)
