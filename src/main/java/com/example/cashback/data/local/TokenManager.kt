/*
 * Keeps the access token, refresh token and user id in a Preferences DataStore and mirrors them in
 * memory: tokens in TokenHolder, the id in a Compose state. Each write saves to disk first and
 * then updates memory. clearTokens also empties AppDataCache and resets PrefetchManager. The
 * synchronous getters see a value only after a save, restoreTokens, or (for the id) a collected
 * userId flow.
 */
package com.example.cashback.data.local

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.cache.PrefetchManager
import com.example.cashback.data.remote.TokenHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class TokenManager(private val context: Context) {

    private val _cachedUserId = mutableStateOf<Int?>(null)
    /**
     * The cached id is refreshed only while this flow is collected, or by saveUserId and
     * clearTokens, so currentUserId stays null until one of these runs.
     */
    val userId: Flow<Int?> = context.dataStore.data.map { prefs ->
        val id = prefs[USER_ID]
        // Обновляем кэш синхронно
        if (_cachedUserId.value != id) _cachedUserId.value = id
        id
    }

    val currentUserId: Int? get() = _cachedUserId.value

    suspend fun saveTokens(access: String, refresh: String) {
        context.dataStore.edit { prefs ->
            prefs[ACCESS_TOKEN] = access
            prefs[REFRESH_TOKEN] = refresh
        }
        // Обновляем RAM-кэш
        TokenHolder.accessToken = access
        TokenHolder.refreshToken = refresh
    }

    suspend fun saveUserId(id: Int) {
        context.dataStore.edit { prefs ->
            prefs[USER_ID] = id
        }
        _cachedUserId.value = id
    }

    /**
     * Reads DataStore on every call and never the in-memory copy, unlike getRefreshToken.
     */
    suspend fun getToken(): String? {
        return context.dataStore.data.first()[ACCESS_TOKEN]
    }

    suspend fun getRefreshToken(): String? {
        val cached = TokenHolder.refreshToken
        if (cached != null) return cached
        return context.dataStore.data.first()[REFRESH_TOKEN]
    }

    /** Синхронный доступ — читает из ОЗУ */
    val accessTokenSync: String? get() = TokenHolder.accessToken
    val refreshTokenSync: String? get() = TokenHolder.refreshToken

    suspend fun clearTokens() {
        context.dataStore.edit { prefs ->
            prefs.remove(ACCESS_TOKEN)
            prefs.remove(REFRESH_TOKEN)
            prefs.remove(USER_ID)
        }
        _cachedUserId.value = null
        // Очищаем RAM-кэш
        TokenHolder.accessToken = null
        TokenHolder.refreshToken = null
        AppDataCache.clear()
        // Сброс состояния предзагрузки
        PrefetchManager.reset()
    }

    /**
     * Lazy restore: читает токены из DataStore только если они ещё не загружены в ОЗУ.
     */
    suspend fun restoreTokens() {
        // An access token already in memory skips both reads, so a refresh token stored on disk is
        // not reloaded here.
        if (TokenHolder.accessToken != null) return
        // With no stored access token, nothing is restored and TokenHolder keeps its current
        // refresh token.
        val access = context.dataStore.data.first()[ACCESS_TOKEN] ?: return
        TokenHolder.accessToken = access
        TokenHolder.refreshToken = context.dataStore.data.first()[REFRESH_TOKEN]
    }

    suspend fun isLoggedIn(): Boolean {
        // Быстрый путь: уже прочитали — возвращаем из ОЗУ, не лезем в DataStore
        restoreTokens()
        // True only when an access token is in memory, either already loaded or just restored from
        // disk.
        return TokenHolder.accessToken != null
    }

    suspend fun getUserId(): Int? {
        return context.dataStore.data.first()[USER_ID]
    }

    companion object {
        private val ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val USER_ID = intPreferencesKey("user_id")
    }
}
