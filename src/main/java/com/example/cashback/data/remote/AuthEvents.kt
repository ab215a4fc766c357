package com.example.cashback.data.remote

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Глобальные события аутентификации.
 * Когда сессия истекла, в этот flow постится сигнал.
 */
object AuthEvents {
    /**
     * One buffer slot lets tryEmit succeed while a collector is busy; signals beyond it are
     * dropped.
     */
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    fun notifySessionExpired() {
        _sessionExpired.tryEmit(Unit)
    }
}
