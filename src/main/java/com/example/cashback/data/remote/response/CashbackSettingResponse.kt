/*
 * One saved cashback setting read from JSON, with snake_case keys mapped by SerializedName.
 */
package com.example.cashback.data.remote.response

import com.google.gson.annotations.SerializedName

/**
 * Only card and mcc may be null; percent is an Int, so it holds whole numbers.
 */
data class CashbackSettingResponse(

    @SerializedName("id")
    val id: Int,

    @SerializedName("user_id")
    val userId: Int,

    @SerializedName("bank")
    val bank: String,

    @SerializedName("card")
    val card: String?,

    @SerializedName("category")
    val category: String,

    @SerializedName("mcc")
    val mcc: String?,

    @SerializedName("percent")
    val percent: Int
)
