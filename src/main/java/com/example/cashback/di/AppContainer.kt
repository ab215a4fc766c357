/*
 * Builds and holds the app's shared objects: a token manager tied to the application context and
 * six repositories that each receive the API service. Every member except api is created on its
 * first read and then reused for the container's lifetime.
 */
package com.example.cashback.di

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.example.cashback.CashbackApplication
import com.example.cashback.data.local.TokenManager
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.RetrofitClient
import com.example.cashback.data.repository.AuthRepository
import com.example.cashback.data.repository.CardsRepository
import com.example.cashback.data.repository.OffersRepository
import com.example.cashback.data.repository.PurchaseRepository
import com.example.cashback.data.repository.ScreenshotRepository
import com.example.cashback.data.repository.SearchRepository

/**
 * Контейнер зависимостей. Лениво создаёт репозитории и сервисы
 * и отдаёт их потребителям; API берётся из RetrofitClient при каждом обращении.
 */
class AppContainer(context: Context) {
    /**
     * Keeping the application context instead of the one passed in stops the container from
     * holding on to a short-lived context such as an activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Not cached: each read returns whatever RetrofitClient.instance holds at that moment, while
     * each repository below keeps the value it got on its own first access.
     */
    val api: ApiService
        get() = RetrofitClient.instance

    val tokenManager: TokenManager by lazy { TokenManager(appContext) }

    val authRepository: AuthRepository by lazy { AuthRepository(api) }

    val cardsRepository: CardsRepository by lazy { CardsRepository(api) }

    val offersRepository: OffersRepository by lazy { OffersRepository(api) }

    val purchaseRepository: PurchaseRepository by lazy { PurchaseRepository(api) }

    val searchRepository: SearchRepository by lazy { SearchRepository(api) }

    val screenshotRepository: ScreenshotRepository by lazy {
        ScreenshotRepository(api, appContext.contentResolver)
    }
}

/**
 * Its default reads the application's container, so composables get it even without a provider.
 */
val LocalAppContainer: ProvidableCompositionLocal<AppContainer> = staticCompositionLocalOf {
    CashbackApplication.instance.appContainer
}
