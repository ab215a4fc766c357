package com.example.cashback.presentation.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Код авторизации, пришедший OAuth-редиректом (provider — "yandex" или "vk").
 */
data class OAuthCodeEvent(
    val provider: String,
    val code: String,
    val deviceId: String? = null
)

/**
 * Временная лента OAuth-кодов: MainActivity публикует код из редиректа, LoginScreen его
 * забирает и сбрасывает через [consume].
 */
object OAuthPending {
    private val _events = MutableStateFlow<OAuthCodeEvent?>(null)
    val events: StateFlow<OAuthCodeEvent?> = _events.asStateFlow()

    fun publish(event: OAuthCodeEvent) {
        _events.value = event
    }

    fun consume() {
        _events.value = null
    }
}
