/*
 * Renders the registration form, showing only values read from RegisterViewModel's uiState and
 * sending every edit and tap back to the view model's handlers, so the fields keep no local state.
 * The view model is built from the auth repository and token manager in LocalAppContainer. The
 * submit button starts registration through onRegisterClick. When uiState reports success, a
 * LaunchedEffect opens "main" and removes "register" from the back stack. Two ConsentCheckbox rows
 * show toggles whose underlined link text opens document routes, and test tags mark the main
 * controls.
 */
package com.example.cashback.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.auth.viewmodel.RegisterViewModel
import com.example.cashback.ui.testColor
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite
import com.example.cashback.ui.theme.TextSecondaryGrey

@Composable
fun RegisterScreen(navController: NavController) {

    // Reads the container supplied through LocalAppContainer at this point in the composition; its
    // repository and token manager are only used if the factory below runs.
    val container  = LocalAppContainer.current
    // The factory lambda runs only when the current ViewModelStoreOwner holds no RegisterViewModel
    // yet. Later recompositions and configuration changes reuse the stored instance, so the
    // dependencies captured on first creation stay with it.
    val viewModel: RegisterViewModel = viewModel {
        RegisterViewModel(container.authRepository, container.tokenManager)
    }

    // The `by` delegate always yields the latest emitted state, and each new value recomposes
    // every part of the form that reads it.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on isSuccess, so the effect restarts only when that flag changes. On first composition
    // with false it does nothing; when the view model flips it to true, navigation happens once
    // for that change.
    LaunchedEffect(uiState.isSuccess) {
        if (uiState.isSuccess) {
            // popUpTo with inclusive = true also removes the "register" destination, so pressing
            // back from "main" does not return to this form.
            navController.navigate("main") {
                popUpTo("register") { inclusive = true }
            }
        }
    }


    // Root container filling the screen with the dark background; the tag lets UI tests find the
    // whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .testTag("register_screen"),
        contentAlignment = Alignment.TopStart
    ) {
        // statusBarsPadding keeps the header below the system status bar, and the 20dp horizontal
        // padding applies to every field, checkbox and button below.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(15.dp))

            //header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // navigateUp pops back to whatever destination opened this screen; the tap area is
                // limited to the 24dp icon.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    modifier = Modifier
                        .size(24.dp)
                        .testTag("register_back_button")
                        .clickable { navController.navigateUp() },
                    tint = TextHeaderWhite
                )

                // Fixed gap between the back arrow and the title inside the 36dp header row.
                Spacer(modifier = Modifier.width(20.dp))
                Text(
                    text = "Регистрация",
                    modifier = Modifier.testTag("register_title"),
                    color = TextHeaderWhite,
                    style = CashbackTypography.headlineLarge,
                    textAlign = TextAlign.Start
                )
            }
            Spacer(modifier = Modifier.height(44.dp))

            //username
            Text(
                text = "Логин",
                modifier = Modifier.fillMaxWidth(),
                color = TextHeaderWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Montserrat,
                textAlign = TextAlign.Start
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Controlled field: it shows uiState.fullName and hands each edit to onFullNameChange.
            // The visible text changes only after the view model publishes a new state, so a
            // handler that rejects input leaves the field unchanged.
            BasicTextField(
                value = uiState.fullName,
                onValueChange = { viewModel.onFullNameChange(it)},
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register_login_field"),
                textStyle = CashbackTypography.bodyMedium.copy(
                    color = Color.White,
                    textAlign = TextAlign.Start
                ),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                            .padding(horizontal = 24.dp, vertical = 15.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Placeholder shown only while the value is empty. It is drawn in the same
                        // Box as the editable text, so it disappears as soon as the first
                        // character arrives in uiState.
                        if (uiState.fullName.isEmpty()) {
                            Text(
                                text = "придумайте логин",
                                color = TextHeaderWhite,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = Montserrat,
                                textAlign = TextAlign.Start
                            )
                        }
                        // innerTextField must be called once inside decorationBox, or the editable
                        // text and cursor are not drawn.
                        innerTextField()
                    }
                }
            )
            Spacer(modifier = Modifier.height(25.dp))


            //email
            Text(
                text = "Email",
                modifier = Modifier.fillMaxWidth(),
                color = TextHeaderWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Montserrat,
                textAlign = TextAlign.Start
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Same controlled pattern for the email. KeyboardType.Email only changes the soft
            // keyboard layout; nothing in this composable checks the format.
            BasicTextField(
                value = uiState.email,
                onValueChange = { viewModel.onEmailChange(it)},
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register_phone_field"),
                textStyle = CashbackTypography.bodyMedium.copy(
                    color = Color.White,
                    textAlign = TextAlign.Start
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                            .padding(horizontal = 24.dp, vertical = 15.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Placeholder is visible only while uiState.email is empty.
                        if (uiState.email.isEmpty()) {
                            Text(
                                text = "введите ваш email",
                                color = TextHeaderWhite,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = Montserrat,
                                textAlign = TextAlign.Start
                            )
                        }
                        innerTextField()
                    }
                }
            )
            Spacer(modifier = Modifier.height(25.dp))


            //password
            Text(
                text = "Пароль",
                modifier = Modifier.fillMaxWidth(),
                color = TextHeaderWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Montserrat,
                textAlign = TextAlign.Start
            )

            Spacer(modifier = Modifier.height(10.dp))

            // PasswordVisualTransformation masks only what is drawn; uiState.password and the
            // value passed to onPasswordChange stay as typed.
            BasicTextField(
                value = uiState.password,
                onValueChange = { viewModel.onPasswordChange(it)},
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register_password_field"),
                textStyle = CashbackTypography.bodyMedium.copy(
                    color = Color.White,
                    textAlign = TextAlign.Start
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                            .padding(horizontal = 24.dp, vertical = 15.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Placeholder appears only while the password is empty; the mask does not
                        // apply to it.
                        if (uiState.password.isEmpty()) {
                            Text(
                                text = "придумайте пароль",
                                color = TextHeaderWhite,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = Montserrat,
                                textAlign = TextAlign.Start
                            )
                        }
                        innerTextField()
                    }
                }
            )
            Spacer(modifier = Modifier.height(20.dp))

            // The confirmation field has no label of its own, so its placeholder identifies it.
            // This composable does not compare the value with the password.
            BasicTextField(
                value = uiState.confirmPassword,
                onValueChange = { viewModel.onConfirmPasswordChange(it)},
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("register_confirm_field"),
                textStyle = CashbackTypography.bodyMedium.copy(
                    color = Color.White,
                    textAlign = TextAlign.Start
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                            .padding(horizontal = 24.dp, vertical = 15.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Shown while confirmPassword is empty, so the field stays recognizable
                        // before the user types.
                        if (uiState.confirmPassword.isEmpty()) {
                            Text(
                                text = "повторите пароль",
                                color = TextHeaderWhite,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = Montserrat,
                                textAlign = TextAlign.Start
                            )
                        }
                        innerTextField()
                    }
                }
            )
            //error
            uiState.error?.let { errorText ->
                Text(
                    text = errorText,
                    modifier = Modifier
                        .align(Alignment.Start)
                        .padding(start = 8.dp, top = 8.dp),
                    color = Color.Red,
                    fontSize = 14.sp
                )
            }
            // Gap after the last field, or after the error line when uiState.error is non-null, so
            // the checkboxes shift down when an error appears.
            Spacer(modifier = Modifier.height(25.dp))

            //personal data consent
            ConsentCheckbox(
                checked = uiState.personalDataConsent,
                onCheckedChange = viewModel::onPersonalDataConsentChange,
                prefix = "Я соглашаюсь с ",
                linkText = "Политикой обработки персональных данных",
                onLinkClick = {
                    navController.navigate("document/personal_data_consent")
                },
                boxTestTag = "register_consent_personal"
            )

            Spacer(modifier = Modifier.height(12.dp))

            //privacy
            ConsentCheckbox(
                checked = uiState.privacyPolicyConsent,
                onCheckedChange = viewModel::onPrivacyPolicyConsentChange,
                prefix = "Я принимаю ",
                linkText = "Политику конфиденциальности",
                onLinkClick = {
                    navController.navigate("document/privacy_policy")
                },
                boxTestTag = "register_consent_privacy"
            )

            Spacer(modifier = Modifier.height(30.dp))

            // The callback passed to onRegisterClick is empty, so leaving the screen after success
            // depends on the isSuccess effect above.
            Button(
                onClick = {
                    viewModel.onRegisterClick { }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .testTag("register_submit_button")
                    .testColor(PurpleSecondary),
                enabled = !uiState.isLoading,
                shape = RoundedCornerShape(100.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PurpleSecondary,
                    disabledContainerColor = PurpleSecondary.copy(alpha = 0.5f)
                )
            ) {
                // While loading, a 24dp spinner replaces the label, and enabled = false keeps the
                // button from sending another click. The 60dp height stays fixed, so the layout
                // does not jump.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White
                    )
                } else {
                    Text(
                        text = "Зарегистрироваться",
                        color = TextHeaderWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Montserrat
                    )
                }
            }

            // Takes up the remaining column height after the button.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * The checked state is owned by the caller: a tap on the box reports the inverted value through
 * onCheckedChange and only changes once the caller passes a new checked. Taps on the text never
 * toggle the box; only the link part calls onLinkClick.
 */
@Composable
private fun ConsentCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    prefix: String,
    linkText: String,
    onLinkClick: () -> Unit,
    boxTestTag: String
) {
    // Rebuilt on each recomposition, so the annotation ranges always match the current prefix and
    // linkText.
    val annotatedText = buildAnnotatedString {
        append(prefix)
        // Opens a "doc" annotation at the current text length, which is the end of the prefix. The
        // range starts right after the prefix. For example, "Я принимаю " is 11 characters, so the
        // link starts at offset 11.
        pushStringAnnotation("doc", linkText)
        // The underline applies only to linkText, which marks the clickable part.
        withStyle(
            SpanStyle(
                textDecoration = TextDecoration.Underline
            )
        ) {
            append(linkText)
        }
        // Closes the "doc" range right after linkText, so the annotation covers exactly the
        // underlined characters.
        pop()
    }

    // Top alignment keeps the box level with the first line when the link text wraps to several
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // The 1dp top padding lines the 18dp box up with the 15sp line height of the text. Because
        // clickable is the last modifier, the tap area is the 18dp box itself. The fill turns
        // orange only when checked.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(18.dp)
                .border(
                    width = 1.5.dp,
                    color = TextSecondaryGrey,
                    shape = RoundedCornerShape(5.dp)
                )
                .background(
                    if (checked) OrangePrimary else Color.Transparent,
                    RoundedCornerShape(5.dp)
                )
                .testTag(boxTestTag)
                .clickable { onCheckedChange(!checked) },
            contentAlignment = Alignment.Center
        ) {
            // The check mark is drawn only in the checked state. Its null contentDescription means
            // accessibility services get no label for it.
            if (checked) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = AppBackgroundDark
                )
            }
        }

        // Fixed gap between the box and the text; the text takes the rest of the row width.
        Spacer(modifier = Modifier.width(10.dp))

        // ClickableText reports the character offset of each tap. The lambda turns that offset
        // into a link hit or ignores it.
        ClickableText(
            text = annotatedText,
            style = TextStyle(
                color = TextHeaderWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = Montserrat,
                lineHeight = 15.sp
            ),
            onClick = { offset ->
                val hit = annotatedText.getStringAnnotations(
                    tag = "doc",
                    start = offset,
                    end = offset
                ).firstOrNull()
                if (hit != null) onLinkClick()
            }
        )
    }
}
