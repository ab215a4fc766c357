/*
 * Builds the app's navigation host. One NavController is remembered per AppNavGraph call and
 * handed to every screen, so screens move between each other by route strings. The auth routes
 * (login, registration, password reset, documents) and the in-app routes (main, search, cards,
 * offers, history, period picker) all sit in a single NavHost that starts at the caller's
 * destination. Optional query arguments default to an empty string or to null, so a route opened
 * without them still matches. The period picker hands its result back through the previous entry's
 * savedStateHandle in returnPeriod, not through a route argument.
 */
package com.example.cashback.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.cashback.presentation.MainScreen
import com.example.cashback.presentation.auth.DocumentScreen
import com.example.cashback.presentation.auth.ForgotPasswordScreen
import com.example.cashback.presentation.auth.LoginScreen
import com.example.cashback.presentation.auth.NewPasswordScreen
import com.example.cashback.presentation.auth.RegisterScreen
import com.example.cashback.presentation.auth.ResetCodeScreen
import com.example.cashback.presentation.cards.CardsScreen
import com.example.cashback.presentation.history.HistoryScreen
import com.example.cashback.presentation.history.PeriodPickerScreen
import com.example.cashback.presentation.offers.OfferDetailScreen
import com.example.cashback.presentation.offers.OffersScreen
import com.example.cashback.presentation.search.SearchScreen
import java.time.LocalDate

/** Граф навигации приложения; свой NavController создаётся здесь. */
@Composable
fun AppNavGraph(startDestination: String) {
    // rememberNavController keeps the same controller across recompositions, and every screen
    // lambda below captures that one instance.
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = startDestination) {
        composable(Screen.Login.route) { LoginScreen(navController) }
        composable("register") { RegisterScreen(navController) }
        composable("forgot_password") { ForgotPasswordScreen(navController) }
        composable(
            "reset_code?email={email}&devCode={devCode}",
            arguments = listOf(
                navArgument("email") { type = NavType.StringType; defaultValue = "" },
                navArgument("devCode") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            ResetCodeScreen(
                navController,
                entry.arguments?.getString("email").orEmpty(),
                entry.arguments?.getString("devCode").orEmpty()
            )
        }
        // Follows the reset_code pattern: a code that is not passed reaches NewPasswordScreen as
        // an empty string.
        composable(
            "new_password?email={email}&code={code}",
            arguments = listOf(
                navArgument("email") { type = NavType.StringType; defaultValue = "" },
                navArgument("code") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            NewPasswordScreen(
                navController,
                entry.arguments?.getString("email").orEmpty(),
                entry.arguments?.getString("code").orEmpty()
            )
        }
        // key is a required path segment with no declared type, so it is read as a string.
        // "document" alone does not match this route.
        composable("document/{key}") { entry ->
            DocumentScreen(navController, entry.arguments?.getString("key").orEmpty())
        }
        composable(Screen.Main.route) { MainScreen(navController) }
        // query is nullable with no default, so a plain "search" gives SearchScreen null rather
        // than an empty string.
        composable(
            "search?query={query}",
            arguments = listOf(navArgument("query") { type = NavType.StringType; nullable = true })
        ) { entry ->
            SearchScreen(navController, entry.arguments?.getString("query"))
        }
        composable("cards") { CardsScreen(navController) }
        composable("offers") { entry -> OffersScreen(navController, entry) }
        // id is typed as Int, so a non-numeric segment does not match this route. The ?: 0 only
        // applies when the bundle itself is absent.
        composable("offer/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { entry ->
            OfferDetailScreen(navController, entry.arguments?.getInt("id") ?: 0)
        }
        composable("history") { entry -> HistoryScreen(navController, entry) }
        // The dates arrive as ISO strings and are parsed with LocalDate.parse, so a malformed
        // value throws. A missing start falls back to the 1st of the current month and a missing
        // end to today. For example, on the 17th with no arguments the picker opens on the 1st
        // through the 17th.
        composable(
            "period_picker?startDate={startDate}&endDate={endDate}",
            arguments = listOf(
                navArgument("startDate") { type = NavType.StringType; nullable = true },
                navArgument("endDate") { type = NavType.StringType; nullable = true }
            )
        ) { entry ->
            PeriodPickerScreen(
                initialStart = entry.arguments?.getString("startDate")?.let(LocalDate::parse)
                    ?: LocalDate.now().withDayOfMonth(1),
                initialEnd = entry.arguments?.getString("endDate")?.let(LocalDate::parse) ?: LocalDate.now(),
                onBack = { navController.popBackStack() },
                onSave = { start, end -> returnPeriod(navController, start, end) }
            )
        }
    }
}

/** Hands the chosen period back to the previous screen (history) as ISO dates and closes the picker. */
private fun returnPeriod(navController: NavController, start: LocalDate, end: LocalDate) {
    // The values are written to the entry below the picker. If there is no previous entry, the
    // writes are skipped, but the pop below still runs.
    navController.previousBackStackEntry?.savedStateHandle?.apply {
        set("startDate", start.toString())
        set("endDate", end.toString())
    }
    // The pop comes after the writes, so the screen that resumes already finds both dates in its
    // handle.
    navController.popBackStack()
}
