package com.example.cashback.data.remote

import java.util.concurrent.atomic.AtomicReference

/**
 * In-memory хранилище токенов с thread-safe обновлением.
 * Используется AtomicReference: отдельные чтения/записи атомарны.
 */
object TokenHolder {
    /**
     * The two tokens are separate references, so a reader may see one updated and the other not.
     */
    private val _accessToken = AtomicReference<String?>(null)
    private val _refreshToken = AtomicReference<String?>(null)

    var accessToken: String?
        get() = _accessToken.get()
        set(value) = _accessToken.set(value)

    var refreshToken: String?
        get() = _refreshToken.get()
        set(value) = _refreshToken.set(value)
}
