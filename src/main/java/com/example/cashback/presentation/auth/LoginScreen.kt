/*
 * Builds the sign-in screen: login and password fields, a submit button, a forgot-password link,
 * Yandex and VK OAuth buttons, and a registration button. Text edits and clicks go to a
 * LoginViewModel made with the app container's auth repository and token manager. Everything drawn
 * is read back from that view model's uiState flow. OAuth has two halves: a provider button asks
 * the view model to start the flow and gives it a launcher that opens a URL through an ACTION_VIEW
 * intent, and a later callback published through OAuthPending is passed to completeOAuth and then
 * consumed. A true isSuccess in the state triggers navigation, while the other buttons navigate by
 * literal route name.
 */
package com.example.cashback.presentation.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.example.cashback.R
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.auth.viewmodel.LoginViewModel
import com.example.cashback.ui.testColor
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * LocalAppContainer must be provided above this composable, because the view model factory reads
 * authRepository and tokenManager from it. The navController must know the literal routes
 * "forgot_password" and "register".
 */
@Composable
fun LoginScreen(navController: NavController) {
    val appContainer = LocalAppContainer.current
    // viewModel() keys the instance to the current ViewModelStoreOwner, so the initializer runs
    // only when no LoginViewModel exists there yet. Recompositions reuse the same instance, built
    // from the container values captured when it was first created.
    val viewModel: LoginViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                LoginViewModel(appContainer.authRepository, appContainer.tokenManager)
            }
        }
    )
    
    // collectAsState recomposes on every new state. The field texts, placeholders, error line,
    // button enabling and spinner all read from this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // collectAsState is called without an initial value, so events is a StateFlow. Its current
    // value is read on composition even if it was set while this screen was not shown.
    val oauthCallback by OAuthPending.events.collectAsState()

    // The effect restarts whenever the event value changes, and a null value returns at once.
    // consume follows completeOAuth, so the provider, code and device id are handed over before
    // OAuthPending is told the event was handled.
    LaunchedEffect(oauthCallback) {
        val event = oauthCallback ?: return@LaunchedEffect
        viewModel.completeOAuth(event.provider, event.code, event.deviceId)
        OAuthPending.consume()
    }

    // The lambda captures the current context and is handed to onOAuthClick. ACTION_VIEW with the
    // parsed URI lets the system choose which app opens it. If startActivity throws, for example
    // because no app can handle the URI, runCatching drops the failure, nothing visible happens
    // and the lambda still returns Unit.
    val openOAuth: (String) -> Unit = { url ->
        // Guard against crashes if the URL cannot be opened.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
    
    var login by remember { mutableStateOf(uiState.login) }
    var password by remember { mutableStateOf(uiState.password) }

    // Both local values start from the view model's and nothing here assigns them, so these
    // effects fire on each entry into composition and push back what the view model holds.
    LaunchedEffect(login) { viewModel.onLoginChange(login) }
    LaunchedEffect(password) { viewModel.onPasswordChange(password) }
    
    // Navigate to home when success
    LaunchedEffect(uiState.isSuccess) {
        // The key is the isSuccess value, so the effect reruns only when it changes or when the
        // screen re-enters composition. A false value does nothing; each change to true navigates
        // once.
        if (uiState.isSuccess) {
            // Navigate to home on the main thread
            withContext(Dispatchers.Main) {
                navigateToMainAfterLogin(navController)
            }
        }
    }
    
    // The root Box lets the registration button be pinned to the bottom while the content column
    // sits at the top. The column clears the status bar and the bottom button clears the
    // navigation bar, each through its own inset padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .testTag("login_screen")
    ) {
        // Content container
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Vertical gaps are fixed dp spacers rather than weights, so the content column keeps
            // the same height on every screen size.
            Spacer(modifier = Modifier.height(15.dp))
            
            // Title "Добро пожаловать!"
            Text(
                text = "Добро пожаловать!",
                modifier = Modifier.fillMaxWidth(),
                color = TextHeaderWhite,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Montserrat,
                textAlign = TextAlign.Center
            )
            
            Spacer(modifier = Modifier.height(44.dp))
            
            // Subtitle "Войдите в свой аккаунт!"
            Text(
                text = "Войдите в свой аккаунт!",
                modifier = Modifier.fillMaxWidth(),
                color = TextHeaderWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Montserrat,
                textAlign = TextAlign.Center
            )
            
            // Both fields are controlled: each keystroke goes to the view model, and the field
            // shows the new text only once uiState emits it. If the view model keeps a different
            // value than the one typed, the field shows the view model's value.
            Spacer(modifier = Modifier.height(31.dp))
            
            // Input fields group
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(25.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Login/Email field
                BasicTextField(
                    value = uiState.login,
                    onValueChange = { viewModel.onLoginChange(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .testTag("login_phone_field"),
                    textStyle = LocalTextStyle.current.copy(
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Montserrat,
                        textAlign = TextAlign.Start
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    FieldBackgroundDark,
                                    shape = RoundedCornerShape(20.dp)
                                )
                                .padding(horizontal = 24.dp, vertical = 15.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder shows only while the view model's login string is
                            // empty, so it disappears with the first character accepted into
                            // uiState. It is drawn before innerTextField, so the cursor and typed
                            // text layer above it.
                            if (uiState.login.isEmpty()) {
                                Text(
                                    text = "Email или логин",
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
                
                // Password field
                BasicTextField(
                    value = uiState.password,
                    onValueChange = { viewModel.onPasswordChange(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .testTag("login_password_field"),
                    textStyle = LocalTextStyle.current.copy(
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Montserrat,
                        textAlign = TextAlign.Start
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password
                    ),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    FieldBackgroundDark,
                                    shape = RoundedCornerShape(20.dp)
                                )
                                .padding(horizontal = 24.dp, vertical = 15.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The check uses the raw password from uiState.
                            // PasswordVisualTransformation masks only what is drawn, and the
                            // Password keyboard type affects only the soft keyboard offered.
                            if (uiState.password.isEmpty()) {
                                Text(
                                    text = "Пароль",
                                    color = TextHeaderWhite,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Montserrat
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }

            // The error line takes space only when uiState.error is non-null; otherwise the link
            // below follows the fields directly after its spacer.
            uiState.error?.let { errorText ->
                Text(
                    text = errorText,
                    color = Color.Red,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            
            // "Забыли пароль?"
            Spacer(modifier = Modifier.height(20.dp))
            // The parent Column centres its children, so this full-width Box with CenterStart
            // alignment is what places the link at the start edge instead.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart
            ) {
                // Modifiers apply from the outside in: the test tag and testColor come first, then
                // clickable, then padding. Because clickable wraps the padding, the 4dp above and
                // below the text also accept taps.
                Text(
                    text = "Забыли пароль?",
                    color = OrangePrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Default,
                    letterSpacing = 1.26.sp,
                    textDecoration = TextDecoration.Underline,
                    modifier = testColor(
                        Modifier.testTag("login_forgot_password"),
                        OrangePrimary
                    )
                        .clickable {
                            // The destination is chosen by its literal route string, which must
                            // match the name registered in the navigation graph.
                            navController.navigate("forgot_password")
                        }
                        .padding(vertical = 4.dp)
                )
            }
            
            // "Войти" button
            Spacer(modifier = Modifier.height(31.dp))
            // The callback passed to onLoginClick is empty, and success is picked up by the
            // isSuccess effect above. With enabled false while isLoading is true, taps are ignored
            // until the current login attempt ends, and the container fades to half alpha.
            Button(
                onClick = {
                    viewModel.onLoginClick { /* Success - will be handled by LaunchedEffect */ }
                },
                modifier = testColor(
                    Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .testTag("login_submit_button"),
                    OrangePrimary
                ),
                enabled = !uiState.isLoading,
                shape = RoundedCornerShape(100.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OrangePrimary,
                    disabledContainerColor = OrangePrimary.copy(alpha = 0.5f)
                )
            ) {
                // The 24dp spinner replaces the label while loading. The button's fixed 60dp
                // height keeps the layout from shifting between the two states.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = AppBackgroundDark
                    )
                } else {
                    Text(
                        text = "Войти",
                        color = AppBackgroundDark,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Montserrat
                    )
                }
            }

            Spacer(modifier = Modifier.height(35.dp))

            Text(
                text = "или войти через",
                color = Color(0xFF979899),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Montserrat,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            // Each provider button is disabled only while oauthLoadingProvider equals its own
            // string. For example, while it is "yandex" the VK button stays tappable, and when it
            // is null both are enabled. The compared strings are the same ones passed to
            // onOAuthClick.
            Spacer(modifier = Modifier.height(15.dp))

            // Вход через Яндекс
            SocialLoginButton(
                label = "Яндекс",
                enabled = uiState.oauthLoadingProvider != "yandex",
                modifier = Modifier.testTag("login_oauth_yandex"),
                iconRes = R.drawable.ic_yandex_logo,
                onClick = { viewModel.onOAuthClick("yandex", openOAuth) },
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Вход через VK
            SocialLoginButton(
                label = "VK",
                enabled = uiState.oauthLoadingProvider != "vk",
                modifier = Modifier.testTag("login_oauth_vk"),
                iconRes = R.drawable.ic_vk_logo,
                onClick = { viewModel.onOAuthClick("vk", openOAuth) },
            )
        }
        
        // "Зарегистрироваться" button at bottom
        Button(
            onClick = {
                navController.navigate("register")
            },
            modifier = testColor(
                Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 30.dp)
                    .height(60.dp)
                    .testTag("login_register_button"),
                PurpleSecondary
            ),
            shape = RoundedCornerShape(100.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = PurpleSecondary
            )
        ) {
            Text(
                text = "Зарегистрироваться",
                color = TextHeaderWhite,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Montserrat
            )
        }
    }
}

/**
 * A full-width 50dp pill-shaped button that shows the drawable when one is given and otherwise the
 * label. The label also becomes the image's content description, so accessibility services still
 * hear the provider name.
 */
@Composable
private fun SocialLoginButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    iconRes: Int? = null, // Optional drawable resource
    onClick: () -> Unit
) {
    // contentPadding sets only 8dp top and bottom with no horizontal padding. Inside the 50dp
    // height that leaves 34dp, in which the 24dp-high icon is centred.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(100.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            disabledContainerColor = Color.White.copy(alpha = 0.5f)
        ),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        // A null iconRes selects the text fallback. Both calls in LoginScreen pass a drawable, so
        // they always show the icon.
        if (iconRes != null) {
            // Display icon
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = label,
                modifier = Modifier.height(24.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // Fallback to text if no icon
            Text(
                text = label,
                color = AppBackgroundDark,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Montserrat
            )
        }
    }
}
