/*
 * Result of analyzing a screenshot: a success flag, the detected categories and a nullable error
 * message.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

data class AnalyzeScreenshotResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("categories")
    val categories: List<DetectedCategory>,

    @SerializedName("error")
    val error: String?
)
