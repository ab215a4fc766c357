package com.example.cashback.presentation.auth

import androidx.navigation.NavController
import com.example.cashback.presentation.navigation.Screen

// Вспомогательная suspend-функция для навигации в главный экран
internal suspend fun navigateToMainAfterLogin(navController: NavController) {
    // Back from Main cannot return to Login, because Login is popped from the stack.
    navController.navigate(Screen.Main.route) {
        // popUpTo для очистки стека навигации до экрана логина
        popUpTo(Screen.Login.route) {
            inclusive = true // Включить сам экран логина в pop
        }
    }
}
