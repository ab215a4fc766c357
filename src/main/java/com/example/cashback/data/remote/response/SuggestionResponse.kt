/*
 * One suggestion entry; shop_id is nullable, unlike text and type.
 */
package com.example.cashback.data.remote.response

data class SuggestionResponse(
    val text: String,
    val type: String,
    val shop_id: Int?
)
