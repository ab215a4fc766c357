/*
 * Builds and caches the app's Retrofit ApiService and handles bearer auth for it. Every request on
 * the shared client gets the current access token from TokenHolder through an interceptor. A 401
 * goes to TokenAuthenticator, which either retries with a token another thread already refreshed,
 * or calls refresh on a token-free client, stores the new pair and retries once. Callers register
 * handlers to persist refreshed tokens or react to an ended session; the authenticator reads them
 * at refresh time. Setting baseUrl drops the cached service, so the next read of instance rebuilds
 * it.
 */
package com.example.cashback.data.remote

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Единая точка доступа к API: базовый адрес, bearer-токен из [TokenHolder] и обновление токенов
 * на 401 через `POST api/auth/refresh`.
 */
object RetrofitClient {
    /**
     * Receives the new access and refresh tokens after a successful refresh, while the
     * authenticator holds its lock; when null, the pair lives only in TokenHolder.
     */
    private var tokensRefreshedHandler: (suspend (String, String) -> Unit)? = null
    /**
     * Runs after a failed refresh has cleared both tokens; when null, the failure just ends with
     * the 401 reaching the caller.
     */
    private var sessionExpiredHandler: (() -> Unit)? = null

    /** The one base-URL setting (system property `cashback.baseUrl`); changing it rebuilds [instance]. */
    @Volatile
    var baseUrl: String = System.getProperty("cashback.baseUrl") ?: "http://127.0.0.1:8000/"
        set(value) {
            field = if (value.endsWith("/")) value else "$value/"
            // Clearing the cache makes the next read of instance build a service against the new
            // address.
            api = null
        }

    /**
     * Volatile so the unlocked first check in instance sees a service published by another thread.
     */
    @Volatile
    private var api: ApiService? = null

    /**
     * Double-checked locking: a cached service is returned without locking, and only a miss takes
     * the lock and checks again, so concurrent first callers build it once.
     */
    val instance: ApiService
        get() = api ?: synchronized(this) { api ?: build(client).also { api = it } }

    /**
     * Has no interceptor or authenticator; it serves only the refresh call, so a 401 from refresh
     * cannot re-enter TokenAuthenticator.
     */
    private val plainClient = OkHttpClient()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = TokenHolder.accessToken
            // With no token the request goes out unchanged; its 401 is then not retried, because
            // the authenticator finds no Authorization header.
            val request = if (token != null) {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            } else chain.request()
            chain.proceed(request)
        }
        .authenticator(TokenAuthenticator)
        .build()

    /**
     * Reads baseUrl at call time and builds a new service each call, so refresh gets a fresh one
     * every time.
     */
    private fun build(http: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun setTokensRefreshedHandler(handler: suspend (String, String) -> Unit) {
        tokensRefreshedHandler = handler
    }

    fun setSessionExpiredHandler(handler: () -> Unit) {
        sessionExpiredHandler = handler
    }

    /** Relative server paths (e.g. image_url) resolved against [baseUrl]. */
    fun absoluteUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else baseUrl + url.trimStart('/')

    /** Bytes of a GET with the user's token; null on any failure. */
    fun fetchBytes(url: String): ByteArray? = try {
        // Blocks the calling thread; use closes the response, and the call goes through the
        // authenticated client, so it carries the token and the same 401 handling.
        client.newCall(Request.Builder().url(absoluteUrl(url)).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.bytes() else null
        }
    } catch (e: Exception) {
        // Invalid URLs (Request.Builder throws), network errors and body read errors all end as
        // null, like a non-2xx status.
        null
    }

    /**
     * OkHttp calls this for each 401 on the authenticated client; a returned request is sent as
     * the retry, and null passes the 401 to the caller.
     */
    private object TokenAuthenticator : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            val sent = response.request.header("Authorization") ?: return null
            // priorResponse is set when this 401 answers a retry, so a second 401 after refreshing
            // gives up instead of looping.
            if (response.priorResponse != null) return null
            // The lock serialises concurrent 401s: one thread refreshes while the others wait,
            // then take the early-retry branch below.
            synchronized(this) {
                val current = TokenHolder.accessToken
                // Another thread refreshed while this request was in flight: it sent 'Bearer A'
                // while the holder now has B, so it retries with B and skips refresh.
                if (current != null && sent != "Bearer $current") {
                    return response.request.newBuilder().header("Authorization", "Bearer $current").build()
                }
                val refresh = TokenHolder.refreshToken
                // No refresh token, or any exception from the refresh call, leaves refreshed null.
                val refreshed = refresh?.let {
                    try {
                        // runBlocking bridges OkHttp's blocking callback to the suspend refresh
                        // endpoint.
                        runBlocking { build(plainClient).refreshToken(ApiService.RefreshTokenRequest(it)) }
                    } catch (e: Exception) {
                        null
                    }
                }
                // A failed refresh ends the session: both tokens are dropped before the handler
                // runs, so later requests go out without a header.
                if (refreshed == null) {
                    TokenHolder.accessToken = null
                    TokenHolder.refreshToken = null
                    sessionExpiredHandler?.invoke()
                    return null
                }
                // The new pair is stored before the handler and the retry, so threads waiting on
                // the lock see it and retry without refreshing again.
                TokenHolder.accessToken = refreshed.access_token
                TokenHolder.refreshToken = refreshed.refresh_token
                tokensRefreshedHandler?.let { handler ->
                    runBlocking { runTokenHandler(handler, refreshed.access_token, refreshed.refresh_token) }
                }
                // Retries the original request with the new token; another 401 on it stops at the
                // priorResponse check.
                return response.request.newBuilder().header("Authorization", "Bearer ${refreshed.access_token}").build()
            }
        }
    }
}
