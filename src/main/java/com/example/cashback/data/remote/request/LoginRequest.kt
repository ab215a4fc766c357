/*
 * Holds the login name and password sent together as one sign-in request body.
 */
package com.example.cashback.data.remote.request

data class LoginRequest(
    val login: String,
    val password: String
)
