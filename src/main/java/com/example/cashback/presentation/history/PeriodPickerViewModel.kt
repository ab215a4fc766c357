/*
 * Loads the current user once, when the view model is created, and publishes the registration day
 * from its created_at, or null when loading, when there is no user or field, or when parsing
 * fails.
 */
package com.example.cashback.presentation.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.cashback.data.repository.AuthRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Хранит дату регистрации текущего клиента.
 */
class PeriodPickerViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Stays null until the coroutine below sets it.
     */
    private val _registrationDate = MutableStateFlow<LocalDate?>(null)
    val registrationDate: StateFlow<LocalDate?> = _registrationDate.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed lookup becomes null here rather than throwing.
            val user = authRepository.getCurrentUser().getOrNull()
            // берём только дату (yyyy-MM-dd) — первые 10 символов created_at
            _registrationDate.value = user?.created_at
                ?.take(10)
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        }
    }
}
