package com.example.cashback

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.example.cashback.data.cache.PrefetchManager
import com.example.cashback.data.local.GeoCache
import com.example.cashback.data.remote.AuthEvents
import com.example.cashback.data.remote.RetrofitClient
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.navigation.AppNavGraph
import com.example.cashback.presentation.splash.SplashScreen
import com.example.cashback.ui.theme.AppBackgroundDark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        var keepSplashOnScreen = true
        splashScreen.setKeepOnScreenCondition { keepSplashOnScreen }

        super.onCreate(savedInstanceState)

        // Обрабатываем OAuth-редирект, если он пришёл при холодном запуске.
        handleOAuthIntent(intent)

        // Инициализируем гео-кэш один раз до первого рендера.
        GeoCache.init(this)

        // Получаем контейнер зависимостей один раз
        val appContainer = (application as CashbackApplication).appContainer

        // Привязываем RetrofitClient к TokenManager для автообновления токенов
        RetrofitClient.setTokensRefreshedHandler { accessToken, refreshToken ->
            appContainer.tokenManager.saveTokens(accessToken, refreshToken)
        }

        // Когда refresh провалился — очищаем токены и кидаем юзера на логин
        // через AuthEvents.
        RetrofitClient.setSessionExpiredHandler {
            runBlocking { appContainer.tokenManager.clearTokens() }
            AuthEvents.notifySessionExpired()
        }

        setContent {
            // Пока showCustomSplash=true — показываем кастомный splash/анимацию.
            // Кастомный сплеш показывается при каждом создании активности.
            var showCustomSplash by remember { mutableStateOf(true) }
            var startDestination by remember { mutableStateOf<String?>(null) }
            // Счётчик пересборки графа (сбрасывает back-stack через key()).
            var navGraphKey by remember { mutableStateOf(0) }

            // Ловим сигнал "сессия умерла" — например interceptor зафейлил
            // refresh в фоне. Кидаем на логин и дропаем back-stack (через key()).
            LaunchedEffect(Unit) {
                AuthEvents.sessionExpired.collect {
                    startDestination = "login"
                    navGraphKey++
                }
            }

            // 1) Считать сохранённые токены и проверить валидность через лёгкий запрос
            // Выполняем сразу при старте
            LaunchedEffect(Unit) {
                val tokenManager = appContainer.tokenManager
                tokenManager.restoreTokens()

                // Проверка: если locally нет токена — идем на логин (off-line mode)
                var isSessionValid = tokenManager.isLoggedIn()

                // Минимальная длительность анимации
                val minAnimationMs = 1000L

                // 3) Ждём минимум 1 секунду.
                withContext(Dispatchers.IO) {
                    kotlinx.coroutines.delay(minAnimationMs)
                }

                keepSplashOnScreen = false // Убираем системный splash

                if (isSessionValid) {
                    // Пингуем сервер, чтобы убедиться, что токен не протух на 401/403
                    try {
                        appContainer.api.getUserCards()
                    } catch (e: retrofit2.HttpException) {
                        if (e.code() == 401 || e.code() == 403) {
                            isSessionValid = false
                        }
                    } catch (_: Throwable) {
                        // Error connection — считаем, что валидно, чтобы не кидать в Login вхолостую
                    }
                }
                
                // 5) Доп. задержка 1.5 секунды
                withContext(Dispatchers.IO) {
                    kotlinx.coroutines.delay(1500L)
                }

                // 6) Токена нет или он оказался мертвым
                if (!isSessionValid) {
                    startDestination = "login"
                    showCustomSplash = false // остановить свой сплеш, показать логин
                    return@LaunchedEffect
                }

                // 7) Прогреваем данные пользователя.
                val userId = tokenManager.getUserId()
                PrefetchManager.prefetchAll(userId)

                // 8) Свежий валидный токен? Сразу главный экран.
                startDestination = if (isSessionValid) "main" else "login"

                // 9) Выключаем сплеш
                showCustomSplash = false
            }

            CompositionLocalProvider(LocalAppContainer provides appContainer) {
                if (showCustomSplash) {
                    // 2) Показываем кастомный сплеш с логотипом и анимацией
                    SplashScreen(
                        navController = androidx.navigation.compose.rememberNavController()
                    )
                } else {
                    // 3) Показываем основное приложение (с ключом графа для сброса backstack)
                    val dest = startDestination
                    if (dest != null) {
                        androidx.compose.runtime.key(navGraphKey) {
                            AppNavGraph(startDestination = dest)
                        }
                    } else {
                        // Пустой фон, пока не выбран стартовый экран
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(AppBackgroundDark)
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleOAuthIntent(intent)
    }

    /**
     * Парсит OAuth-редиректы и пушит код во временную ленту [OAuthPending]:
     *  - cashbackplus://oauth?code=...&state=<provider> — провайдер берём из
     *    query `state` (по умолчанию "yandex");
     *  - vk*://vk.ru?code=...&state=...&device_id=... — провайдер из `state`
     *    (по умолчанию "vk") плюс `device_id`.
     */
    private fun handleOAuthIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "cashbackplus" && data.host == "oauth") {
            val code = data.getQueryParameter("code")
            val provider = data.getQueryParameter("state") ?: "yandex"

            if (!code.isNullOrBlank()) {
                com.example.cashback.presentation.auth.OAuthPending.publish(
                    com.example.cashback.presentation.auth.OAuthCodeEvent(
                        provider = provider,
                        code = code
                    )
                )
            }
            return
        }

        val scheme = data.scheme ?: return
        if (scheme.startsWith("vk") && data.host == "vk.ru") {
            val code = data.getQueryParameter("code")
            val provider = data.getQueryParameter("state") ?: "vk"
            val deviceId = data.getQueryParameter("device_id")

            if (!code.isNullOrBlank()) {
                com.example.cashback.presentation.auth.OAuthPending.publish(
                    com.example.cashback.presentation.auth.OAuthCodeEvent(
                        provider = provider,
                        code = code,
                        deviceId = deviceId
                    )
                )
            }
        }
    }
}
