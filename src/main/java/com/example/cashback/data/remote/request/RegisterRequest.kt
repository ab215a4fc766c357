/*
 * Registration payload whose device field defaults to "Android" unless a caller passes another
 * value.
 */
package com.example.cashback.data.remote.request

data class RegisterRequest(
    val email: String,
    val password: String,
    val full_name: String,
    val device: String = "Android"
)
