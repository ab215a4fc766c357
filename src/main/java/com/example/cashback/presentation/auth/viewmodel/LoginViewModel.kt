/*
 * Drives the login screen: password login, and OAuth authorization-code login with PKCE for the
 * 'vk' and 'yandex' providers. Every action updates the one LoginUiState flow, and every
 * successful path goes through saveSession. OAuth takes two calls in order: onOAuthClick builds
 * the authorize URL and keeps redirectUri and codeVerifier, and completeOAuth later exchanges the
 * returned code using them. Password login also calls the caller's onSuccess, while OAuth
 * completion only sets isSuccess.
 */
package com.example.cashback.presentation.auth.viewmodel

import android.net.Uri
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.local.TokenManager
import com.example.cashback.data.remote.response.LoginResponse
import com.example.cashback.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.security.SecureRandom

data class LoginUiState(
    val login: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    /** Провайдер ("yandex"/"vk"), чей OAuth-вход сейчас выполняется. */
    val oauthLoadingProvider: String? = null
)

/**
 * Сохраняет пару токенов и id пользователя (из api/auth/me) после успешного входа.
 */
internal suspend fun saveSession(
    authRepository: AuthRepository,
    tokenManager: TokenManager,
    tokens: LoginResponse
) {
    /**
     * Tokens are saved before the user lookup. If getCurrentUser fails, the failure is ignored: no
     * user id is saved, and the function still returns normally.
     */
    tokenManager.saveTokens(tokens.access_token, tokens.refresh_token)
    authRepository.getCurrentUser().onSuccess { tokenManager.saveUserId(it.id) }
}

/**
 * Вход по логину/email и паролю, а также через Яндекс ID и VK ID.
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
    private val tokenManager: TokenManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /** redirect_uri и code_verifier открытой OAuth-страницы; нужны для обмена кода. */
    private var redirectUri: String? = null
    /**
     * Both live only in memory and are overwritten by each successful onOAuthClick; after a
     * process restart codeVerifier is null when completeOAuth sends it.
     */
    private var codeVerifier: String? = null

    fun onLoginChange(value: String) {
        _uiState.update { it.copy(login = value, error = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, error = null) }
    }

    fun onLoginClick(onSuccess: () -> Unit) {
        // The fields are read before launch, so edits typed while the request runs do not change
        // what is sent.
        val state = _uiState.value
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            authRepository.login(state.login, state.password)
                .onSuccess { tokens ->
                    saveSession(authRepository, tokenManager, tokens)
                    // isSuccess is set and onSuccess called only after saveSession has finished.
                    _uiState.update { it.copy(isLoading = false, isSuccess = true) }
                    onSuccess()
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    /**
     * Берёт настройки провайдера из api/auth/oauth/config и открывает страницу авторизации
     * через [openOAuth]; код вернётся редиректом в MainActivity.
     */
    fun onOAuthClick(provider: String, openOAuth: (String) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(oauthLoadingProvider = provider, error = null) }
            authRepository.getOAuthConfig()
                .onSuccess { config ->
                    val settings = if (provider == "vk") config.vk else config.yandex
                    val authorizeUrl = settings.authorize_url
                    // A disabled provider or blank authorize URL stops here with a fixed error and
                    // opens nothing; redirectUri and codeVerifier keep their earlier values.
                    if (!settings.enabled || authorizeUrl.isNullOrBlank()) {
                        _uiState.update { it.copy(oauthLoadingProvider = null, error = "Вход через соцсеть недоступен") }
                        return@onSuccess
                    }
                    // The verifier is 32 random bytes in URL-safe Base64 without padding or line
                    // breaks, which gives a 43-character string.
                    val verifier = Base64.encodeToString(
                        ByteArray(32).also { SecureRandom().nextBytes(it) },
                        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                    )
                    // The challenge is the SHA-256 of the verifier's bytes, a 32-byte digest
                    // encoded the same way into 43 characters, as code_challenge_method S256 below
                    // requires.
                    val challenge = Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
                        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                    )
                    // Stored just before the page opens, so completeOAuth sends the same
                    // redirect_uri and the verifier whose hash went out.
                    redirectUri = config.redirect_uri
                    codeVerifier = verifier
                    // Uri.Builder percent-encodes each value. state carries the provider name
                    // through the redirect, and a missing client_id goes out as an empty value.
                    val url = Uri.parse(authorizeUrl).buildUpon()
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("client_id", settings.client_id.orEmpty())
                        .appendQueryParameter("redirect_uri", config.redirect_uri)
                        .appendQueryParameter("state", provider)
                        .appendQueryParameter("code_challenge", challenge)
                        .appendQueryParameter("code_challenge_method", "S256")
                        .build()
                        .toString()
                    // Progress is cleared before the page opens, because the result arrives later
                    // through completeOAuth.
                    _uiState.update { it.copy(oauthLoadingProvider = null) }
                    openOAuth(url)
                }
                .onFailure { e -> _uiState.update { it.copy(oauthLoadingProvider = null, error = e.message) } }
        }
    }

    /**
     * Обменивает код из OAuth-редиректа на токены через сервер.
     */
    fun completeOAuth(provider: String, code: String, deviceId: String?) {
        viewModelScope.launch {
            // Marks which provider's button shows progress during the code exchange.
            _uiState.update { it.copy(oauthLoadingProvider = provider, error = null) }
            // После перезапуска процесса redirect_uri берём из настроек заново.
            val uri = redirectUri ?: authRepository.getOAuthConfig().getOrNull()?.redirect_uri.orEmpty()
            // If the config fetch above also failed, uri is an empty string; codeVerifier is
            // passed as it stands, null included.
            authRepository.oauthLogin(provider, code, uri, codeVerifier, deviceId)
                .onSuccess { tokens ->
                    saveSession(authRepository, tokenManager, tokens)
                    // Unlike onLoginClick, this takes no callback, so the screen must watch
                    // isSuccess to move on.
                    _uiState.update { it.copy(oauthLoadingProvider = null, isSuccess = true) }
                }
                .onFailure { e -> _uiState.update { it.copy(oauthLoadingProvider = null, error = e.message) } }
        }
    }
}
