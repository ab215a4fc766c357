/*
 * User record returned by register and getCurrentUser; device and last_activity are nullable.
 */
package com.example.cashback.data.remote.response

data class UserResponse(
    val id: Int,
    val email: String,
    val full_name: String,
    val device: String?,
    val is_active: Boolean,
    val created_at: String,
    val last_activity: String?
)
