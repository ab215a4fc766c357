/*
 * Loads one document by key through AuthRepository and exposes its title, Markdown content,
 * loading flag and error in one state flow. The state starts with isLoading true, so the screen
 * shows loading even before load is first called.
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

data class DocumentUiState(
    val title: String = "",
    /** Текст документа в Markdown. */
    val content: String = "",
    val isLoading: Boolean = true,
    val error: String? = null
)

/**
 * Загружает документ (согласие, политика) из api/documents/{key}.
 */
class DocumentViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(DocumentUiState())
    val uiState: StateFlow<DocumentUiState> = _uiState.asStateFlow()

    /**
     * Each call launches its own coroutine, and the last request to finish writes the final state.
     */
    fun load(key: String) {
        viewModelScope.launch {
            // A reload keeps the previous title and content on screen while loading; only error is
            // cleared.
            _uiState.update { it.copy(isLoading = true, error = null) }
            // On failure the old title and content stay, and error takes the exception message,
            // which can be null.
            authRepository.getDocument(key)
                .onSuccess { doc -> _uiState.update { it.copy(title = doc.title, content = doc.content, isLoading = false) } }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, error = e.message) } }
        }
    }
}
