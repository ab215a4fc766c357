/*
 * Holds the email and asks the server to send a password reset code to it. A success sets
 * isCodeSent and keeps any dev_code from the response. isCodeSent stays true until the screen
 * calls consumeCodeSent.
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

data class ForgotPasswordUiState(
    val email: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    /** true после отправки кода; экран сбрасывает через consumeCodeSent. */
    val isCodeSent: Boolean = false,
    /** dev_code из ответа сервера (только в dev-режиме). */
    val devCode: String? = null
)

/**
 * Первый шаг восстановления пароля: запрос кода на email.
 */
class ForgotPasswordViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value, error = null) }

    fun onSendCode() {
        // Leading and trailing spaces are trimmed only in what is sent; the stored field keeps the
        // text as typed.
        val email = _uiState.value.email.trim()
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            // A failure leaves isCodeSent and devCode from any earlier success untouched.
            authRepository.forgotPassword(email)
                .onSuccess { resp -> _uiState.update { it.copy(isLoading = false, isCodeSent = true, devCode = resp.dev_code) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    /**
     * Clears only the flag; devCode stays in state.
     */
    fun consumeCodeSent() = _uiState.update { it.copy(isCodeSent = false) }
}
