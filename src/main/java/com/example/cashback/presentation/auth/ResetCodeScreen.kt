/*
 * Shows the password-reset code screen. It builds a ResetCodeViewModel from the app container's
 * auth repository, collects its UI state and draws a four-cell digit input, error and resend
 * messages, and the action links. Each cell edit is joined back into one code string and passed to
 * vm.onCodeChange. Submit calls vm.onVerify(email) and resend calls vm.onResend(email). When the
 * state reports isVerified, the screen calls consumeVerified and then navigates to the
 * new-password route with the email and the current code.
 */
package com.example.cashback.presentation.auth

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.auth.viewmodel.ResetCodeViewModel
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextSecondaryGrey

@Composable
fun ResetCodeScreen(navController: NavController, email: String, devCode: String) {
    val container = LocalAppContainer.current
    // The factory lambda runs only when this owner has no ResetCodeViewModel yet, so the
    // repository is captured once and the state survives recomposition.
    val vm: ResetCodeViewModel = viewModel {
        ResetCodeViewModel(container.authRepository)
    }
    val state = vm.uiState.collectAsState()

    // Keyed on Unit, so this runs once when the screen enters composition. A non-blank devCode
    // fills the cells exactly as if it had been typed.
    LaunchedEffect(Unit) {
        if (devCode.isNotBlank()) vm.onCodeChange(devCode)
    }

    // Keyed on isVerified, so the effect restarts only when the flag changes, and only a true
    // value navigates. The email is URI-encoded because characters such as + or & would otherwise
    // break the query string. The code is inserted as it stands.
    LaunchedEffect(state.value.isVerified) {
        if (state.value.isVerified) {
            vm.consumeVerified()
            navController.navigate("new_password?email=${Uri.encode(email)}&code=${state.value.code}")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .statusBarsPadding()
            .padding(horizontal = 20.dp)
            .testTag("reset_code_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(15.dp))
        AuthHeader(title = "Введите код", onBack = { navController.navigateUp() })
        Spacer(modifier = Modifier.height(30.dp))
        Text(
            text = "Мы отправили код на вашу электронную почту ${maskEmail(email)}. Если письмо не пришло во «Входящие», проверьте папку «Спам»",
            modifier = Modifier.fillMaxWidth(),
            color = TextSecondaryGrey,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Montserrat,
            lineHeight = 20.sp
        )
        Spacer(modifier = Modifier.height(25.dp))

        CodeInput(
            value = state.value.code,
            length = 4,
            onValueChange = { vm.onCodeChange(it) }
        )

        if (state.value.error != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(state.value.error ?: "", color = Color.Red, fontSize = 14.sp, fontFamily = Montserrat)
        }

        if (state.value.resendMessage != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(state.value.resendMessage ?: "", color = OrangePrimary, fontSize = 14.sp, fontFamily = Montserrat)
        }

        Spacer(modifier = Modifier.height(20.dp))
        AuthLink(text = "Отправить код повторно", testTag = "reset_code_resend_button", onClick = { vm.onResend(email) })

        Spacer(modifier = Modifier.height(20.dp))
        AuthPrimaryButton(text = "Отправить", testTag = "reset_code_submit_button", isLoading = state.value.isLoading, onClick = { vm.onVerify(email) })

        Spacer(modifier = Modifier.height(20.dp))
        // popUpTo("login") with inclusive removes the existing login entry and everything above it
        // before pushing login again. The reset screens are then no longer reachable with back.
        AuthLink(text = "Вернуться ко входу", testTag = "reset_back_to_login", onClick = { navController.navigate("login") { popUpTo("login") { inclusive = true } } })

        // The weighted spacer takes up the remaining height, which keeps the content pinned to the
        // top.
        Spacer(modifier = Modifier.weight(1f))
    }
}

@Composable
private fun CodeInput(value: String, length: Int, onValueChange: (String) -> Unit) {
    // Splits the code into one string per cell and is rebuilt whenever value changes. For example,
    // "37" with length 4 becomes ["3","7","",""]. Characters past length are ignored.
    val digits = remember(value) { (0 until length).map { value.getOrNull(it)?.toString() ?: "" } }
    // Remembered without a key, so the same requesters are kept across recompositions and are
    // indexed by cell.
    val focusRequesters = remember { List(length) { FocusRequester() } }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (index in 0 until length) {
            // The border is grey while the cell is empty and orange once it holds a digit. The
            // first cell's test tag has no index suffix.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(68.dp)
                    .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                    .border(1.dp, if (digits[index].isEmpty()) Color(0xFF5A5656) else OrangePrimary, RoundedCornerShape(20.dp))
                    .testTag(if (index == 0) "reset_code_field" else "reset_code_field_$index"),
                contentAlignment = Alignment.Center
            ) {
                // Each cell is its own one-digit field. Its callback receives that cell's whole
                // new text, including any digit already there.
                BasicTextField(
                    value = digits[index],
                    onValueChange = { input ->
                        val cleaned = input.filter { it.isDigit() }
                        val newDigits = digits.toMutableList()
                        when {
                            // Cleared cell: drop the digit and move focus back
                            cleaned.isEmpty() -> {
                                // Clearing a middle cell shifts the later digits left, because
                                // empty strings vanish in the join. For example, clearing cell 1
                                // of "3796" gives "396". Focus moves back one cell, and cell 0
                                // keeps focus.
                                newDigits[index] = ""
                                onValueChange(newDigits.joinToString(""))
                                if (index > 0) focusRequesters[index - 1].requestFocus()
                            }
                            // Typed or pasted digits spill over into the following cells
                            else -> {
                                // Input is written from this cell onward. Typing after an existing
                                // digit yields "37", which keeps the 3 and puts the 7 in the next
                                // cell. Pasting "5678" into cell 2 of 4 fills cells 2 and 3 and
                                // drops "78". Typing into a cell past the first empty one
                                // fills that empty cell, so the cells stay in line with the code.
                                var fillIndex = minOf(index, value.length)
                                // Writing stops at the last cell, so any extra pasted digits are
                                // discarded.
                                for (ch in cleaned) {
                                    if (fillIndex < length) { newDigits[fillIndex] = ch.toString(); fillIndex++ }
                                }
                                onValueChange(newDigits.joinToString("").take(length))
                                // Focus moves to the cell after the last one written. Once every
                                // cell is filled, it stays on the last cell. For example, typing
                                // "5" into an empty cell 0 writes cell 0 and focuses cell 1.
                                val next = if (fillIndex >= length) length - 1 else fillIndex
                                focusRequesters[next].requestFocus()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequesters[index]),
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat,
                        textAlign = TextAlign.Center
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    cursorBrush = SolidColor(OrangePrimary)
                )
            }
        }
    }
}

private fun maskEmail(email: String): String {
    val at = email.indexOf('@')
    if (at <= 0) return email
    val head = email.substring(0, at)
    val tail = email.substring(at)
    val visible = head.take(1)
    return "$visible****$tail"
}
