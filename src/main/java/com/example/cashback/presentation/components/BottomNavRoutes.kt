/*
 * Route strings for bottom navigation; HOME maps to "main", not "home".
 */
package com.example.cashback.presentation.components

object BottomNavRoutes {
    const val HOME = "main"
    const val OFFERS = "offers"
    const val CARDS = "cards"
    const val HISTORY = "history"
}
