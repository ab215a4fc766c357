/*
 * Tokens returned by login: an access token, a refresh token and a token type string.
 */
package com.example.cashback.data.remote.response

data class LoginResponse(
    val access_token: String,
    val refresh_token: String,
    val token_type: String
)
