package com.example.cashback.data.remote

/**
 * Передаёт обновлённые токены в обработчик.
 * Оба токена к этому моменту должны быть non-null.
 */
internal suspend fun runTokenHandler(
    handler: suspend (accessToken: String, refreshToken: String) -> Unit,
    newAccessToken: String?,
    newRefreshToken: String?
) {
    // Throws NullPointerException before calling handler if either token is null.
    handler(newAccessToken!!, newRefreshToken!!)
}
