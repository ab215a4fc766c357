package com.example.cashback.presentation.navigation

/** Маршруты приложения, на которые ссылаются по имени. */
sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Main : Screen("main")
}
