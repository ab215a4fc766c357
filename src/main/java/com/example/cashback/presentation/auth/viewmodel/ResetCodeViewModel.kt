/*
 * Checks the emailed reset code for an email and can ask the server to send it again. The email
 * comes from the caller on each call, not from state. A verified code sets isVerified, which stays
 * true until the screen calls consumeVerified.
 */
package com.example.cashback.presentation.auth.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class ResetCodeUiState(
    val code: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    /** true после успешной проверки кода; экран сбрасывает через consumeVerified. */
    val isVerified: Boolean = false,
    /** Ответ сервера на повторную отправку кода. */
    val resendMessage: String? = null
)

/**
 * Второй шаг восстановления пароля: проверка кода из письма и повторная отправка.
 */
class ResetCodeViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(ResetCodeUiState())
    val uiState: StateFlow<ResetCodeUiState> = _uiState.asStateFlow()

    fun onCodeChange(value: String) = _uiState.update { it.copy(code = value, error = null) }

    fun onVerify(email: String) {
        // The code is read before launch, so typing during the request does not change what is
        // checked.
        val code = _uiState.value.code
        viewModelScope.launch {
            // Both actions clear the previous error and resend message, so only the latest
            // action's result shows.
            _uiState.update { it.copy(isLoading = true, error = null, resendMessage = null) }
            authRepository.verifyResetCode(email, code)
                .onSuccess { _uiState.update { it.copy(isLoading = false, isVerified = true) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    /**
     * Uses the same forgot-password request as the first step. On success the server message is
     * shown, and the typed code is kept unless a dev_code comes back.
     */
    fun onResend(email: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, resendMessage = null) }
            authRepository.forgotPassword(email)
                .onSuccess { resp ->
                    // Как и при первом входе на экран, dev_code сразу подставляется в ячейки.
                    _uiState.update { it.copy(isLoading = false, resendMessage = resp.message, code = resp.dev_code ?: it.code) }
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    /**
     * Resets only the one-shot flag; the entered code stays.
     */
    fun consumeVerified() = _uiState.update { it.copy(isVerified = false) }
}
