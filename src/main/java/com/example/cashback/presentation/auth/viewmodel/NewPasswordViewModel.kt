/*
 * Collects the new password twice and sends it with the email and code from earlier steps. onSave
 * compares the two fields locally and calls resetPassword only when they match; isSuccess then
 * tells the screen that the reset is done.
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

data class NewPasswordUiState(
    val password: String = "",
    val confirm: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false
)

/**
 * Последний шаг восстановления пароля: сохранение нового пароля по email и коду.
 */
class NewPasswordViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(NewPasswordUiState())
    val uiState: StateFlow<NewPasswordUiState> = _uiState.asStateFlow()

    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value, error = null) }

    fun onConfirmChange(value: String) = _uiState.update { it.copy(confirm = value, error = null) }

    /**
     * email and code come from the caller on each call; this view model does not store them.
     */
    fun onSave(email: String, code: String) {
        val state = _uiState.value
        // The comparison is exact, so 'abc' and 'abc ' (with a trailing space) differ; two empty
        // fields match and go to the server.
        if (state.password != state.confirm) {
            _uiState.update { it.copy(error = "Пароли не совпадают") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            // Sends the password from the state captured before launch, not from any later edits.
            authRepository.resetPassword(email, code, state.password)
                .onSuccess { _uiState.update { it.copy(isLoading = false, isSuccess = true) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }
}
