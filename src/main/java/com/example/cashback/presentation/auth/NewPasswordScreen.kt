/*
 * Renders the last step of a password reset: two masked fields for the new password and its
 * confirmation, an optional error line, a save button and a link back to login. A view model built
 * from the app container's auth repository holds the typed text, loading flag, error and success
 * flag. The screen reads that state and forwards each edit and the save tap to the model, passing
 * the email and code it was given. Once the state reports success, the screen navigates to the
 * login route.
 */
package com.example.cashback.presentation.auth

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.auth.viewmodel.NewPasswordViewModel
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite

@Composable
fun NewPasswordScreen(
    navController: NavController,
    email: String,
    code: String
) {
    val container = LocalAppContainer.current
    // The factory lambda runs only when no NewPasswordViewModel is stored yet for the current
    // owner, so the model and the typed passwords survive recomposition.
    val model = viewModel<NewPasswordViewModel> { NewPasswordViewModel(container.authRepository) }
    val uiState by model.uiState.collectAsState()

    // Keyed on isSuccess, so the effect restarts only when that flag changes; the check skips the
    // first run where it is false, and navigation fires once each time it turns true.
    LaunchedEffect(uiState.isSuccess) {
        if (uiState.isSuccess) {
            // With inclusive set, any login entry already on the back stack is popped together
            // with every screen above it, so Back from the new login screen does not return to
            // this reset flow.
            navController.navigate("login") { popUpTo("login") { inclusive = true } }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 20.dp)
            .testTag("new_password_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(15.dp))
        // navigateUp only leaves this screen, returning to whatever was below it, unlike the login
        // link further down, which clears the stack up to login.
        AuthHeader(title = "Новый пароль", onBack = { navController.navigateUp() })

        Spacer(modifier = Modifier.height(30.dp))

        Text(
            text = "Введите новый пароль для вашего аккаунта",
            modifier = Modifier.fillMaxWidth(),
            color = TextHeaderWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Montserrat,
            lineHeight = 24.sp
        )

        Spacer(modifier = Modifier.height(25.dp))

        AuthTextField(
            value = uiState.password,
            onValueChange = { model.onPasswordChange(it) },
            placeholder = "Введите новый пароль",
            testTag = "new_password_field",
            keyboardType = KeyboardType.Password,
            visualTransformation = PasswordVisualTransformation()
        )
        Spacer(modifier = Modifier.height(15.dp))
        AuthTextField(
            value = uiState.confirm,
            onValueChange = { model.onConfirmChange(it) },
            placeholder = "Подтвердите новый пароль",
            testTag = "new_password_confirm_field",
            keyboardType = KeyboardType.Password,
            visualTransformation = PasswordVisualTransformation()
        )

        // The spacer and the red text appear only while the state holds a non-null error, so the
        // layout below shifts down when an error is shown.
        uiState.error?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = error, color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Montserrat)
        }

        Spacer(modifier = Modifier.height(30.dp))

        // The email and code are handed to onSave on each tap instead of being stored in the model
        // when it is created.
        AuthPrimaryButton(
            text = "Сохранить пароль",
            testTag = "new_password_submit_button",
            isLoading = uiState.isLoading,
            onClick = { model.onSave(email, code) }
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Uses the same navigation and stack clearing as the success path.
        AuthLink(
            text = "Вернуться ко входу",
            testTag = "new_password_back_to_login",
            onClick = { navController.navigate("login") { popUpTo("login") { inclusive = true } } }
        )

        // weight(1f) takes all remaining height in the Column, keeping the content pinned to the
        // top of the screen.
        Spacer(modifier = Modifier.weight(1f))
    }
}
