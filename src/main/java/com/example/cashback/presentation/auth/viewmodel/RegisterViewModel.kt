/*
 * Holds the registration form and turns a valid submit into a signed-in session. onRegisterClick
 * checks the form locally, then chains register, a login with the same email and password, and
 * saveSession. A failure at any step of the chain lands in error. Every field setter clears the
 * current error.
 */
package com.example.cashback.presentation.auth.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.local.TokenManager
import com.example.cashback.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class RegisterUiState(
    /** Логин пользователя (уходит на сервер как full_name). */
    val fullName: String = "",
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val personalDataConsent: Boolean = false,
    val privacyPolicyConsent: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false
)

/**
 * Регистрация: после создания аккаунта сразу входит и сохраняет токены.
 */
class RegisterViewModel(
    private val authRepository: AuthRepository,
    private val tokenManager: TokenManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    fun onFullNameChange(value: String) = _uiState.update { it.copy(fullName = value, error = null) }

    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value, error = null) }

    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value, error = null) }

    fun onConfirmPasswordChange(value: String) = _uiState.update { it.copy(confirmPassword = value, error = null) }

    fun onPersonalDataConsentChange(checked: Boolean) = _uiState.update { it.copy(personalDataConsent = checked, error = null) }

    fun onPrivacyPolicyConsentChange(checked: Boolean) = _uiState.update { it.copy(privacyPolicyConsent = checked, error = null) }

    fun onRegisterClick(onSuccess: () -> Unit) {
        val state = _uiState.value
        // Checks run in order and only the first failure is shown: mismatched passwords take
        // precedence over missing consents. Empty fields pass both checks and are left to the
        // server.
        val validationError = when {
            state.password != state.confirmPassword -> "Пароли не совпадают"
            // Both consents must be given; one alone fails this check.
            !state.personalDataConsent || !state.privacyPolicyConsent -> "Необходимо принять соглашения"
            else -> null
        }
        if (validationError != null) {
            _uiState.update { it.copy(error = validationError) }
            return
        }
        // The form was captured before launch, so edits during the request do not change what is
        // sent.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            // mapCatching runs login only after register succeeds, and getOrThrow turns a login
            // failure into the chain's failure, which onFailure shows. In that case the account
            // exists but no session is saved. Login uses the email, not fullName.
            authRepository.register(state.email, state.password, state.fullName)
                .mapCatching { authRepository.login(state.email, state.password).getOrThrow() }
                .onSuccess { tokens ->
                    saveSession(authRepository, tokenManager, tokens)
                    // isSuccess is set and onSuccess called only after tokens are stored.
                    _uiState.update { it.copy(isLoading = false, isSuccess = true) }
                    onSuccess()
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }
}
