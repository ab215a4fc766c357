/*
 * Renders the password-recovery screen, where the user types an email and asks for a reset code.
 * Input goes to the ViewModel through onEmailChange and onSendCode. The screen redraws from its
 * uiState, showing any error text and the button's loading state. When that state reports the code
 * as sent, the screen navigates to the reset_code route, passing the trimmed email and the dev
 * code. The header's back action navigates up, and the link returns to login.
 */
package com.example.cashback.presentation.auth

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.auth.viewmodel.ForgotPasswordViewModel
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextSecondaryGrey

@Composable
fun ForgotPasswordScreen(navController: NavController) {
    val container = LocalAppContainer.current
    // remember(container) keeps one factory per container across recompositions, and viewModel()
    // uses it only when no ForgotPasswordViewModel exists yet for the current owner.
    val vm: ForgotPasswordViewModel = viewModel(
        factory = remember(container) {
            viewModelFactory {
                initializer { ForgotPasswordViewModel(container.authRepository) }
            }
        }
    )
    // Every field the layout reads comes from this snapshot, so each new uiState emission
    // recomposes the screen.
    val state by vm.uiState.collectAsState()
    // Keyed on isCodeSent, so the effect restarts only when that flag flips, and it navigates only
    // on the change to true.
    LaunchedEffect(state.isCodeSent) {
        if (state.isCodeSent) {
            val mail = state.email.trim()
            // A null devCode is sent as an empty query value, giving a route such as
            // "reset_code?email=a%40b.c&devCode=".
            val dev = state.devCode ?: ""
            // The email and devCode are read before this call, so the route keeps them even if
            // consuming changes the state.
            vm.consumeCodeSent()
            navController.navigate(
                "reset_code?email=${Uri.encode(mail)}&devCode=$dev",
            )
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(AppBackgroundDark).statusBarsPadding().padding(horizontal = 20.dp)
            .testTag("forgot_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(15.dp))
        AuthHeader(
            title = "Восстановление пароля",
            onBack = { navController.navigateUp() },
            backTestTag = "forgot_back_button",
        )
        Spacer(Modifier.height(30.dp))
        Text(
            text = "Введите email который вы указывали при регистрации, и мы отправим код для восстановления пароля. Иногда письмо попадает в папку «Спам»",
            modifier = Modifier.fillMaxWidth(),
            color = TextSecondaryGrey,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Montserrat,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(25.dp))
        AuthTextField(
            value = state.email,
            onValueChange = { vm.onEmailChange(it) },
            placeholder = "Введите email",
            testTag = "forgot_email_field",
            keyboardType = KeyboardType.Email,
        )
        // The spacer and message are composed only while error is non-null, so no gap is left when
        // there is no error.
        state.error?.let { err ->
            Spacer(Modifier.height(10.dp))
            Text(err, color = Color.Red, fontSize = 14.sp, fontFamily = Montserrat)
        }
        Spacer(Modifier.height(30.dp))
        // The button gets isLoading from state, so it shows whatever progress the ViewModel
        // reports for onSendCode.
        AuthPrimaryButton(
            text = "Отправить код",
            testTag = "forgot_submit_button",
            isLoading = state.isLoading,
            onClick = { vm.onSendCode() },
        )
        Spacer(Modifier.height(20.dp))
        AuthLink("Вернуться к входу", "forgot_back_to_login") {
            // popUpTo("login") with inclusive removes the existing login entry and everything
            // above it, so a new login destination replaces it rather than stacking.
            navController.navigate("login") { popUpTo("login") { inclusive = true } }
        }
        // A weight of 1f takes up the Column's leftover height, keeping the content pinned to the
        // top.
        Spacer(Modifier.weight(1f))
    }
}
