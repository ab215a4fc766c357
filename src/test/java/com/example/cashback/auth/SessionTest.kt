/*
 * Checks session restore across a restart. The activity is destroyed, TokenHolder's in-memory
 * tokens are cleared and the app is started again, so only the persisted tokens remain. The
 * server's access-token lifetime is cut to one second so that a 1.5-second sleep expires it, and
 * it is restored to 1800 in finally. One test expects a silent refresh, the other expects a
 * refused refresh to clear storage.
 */
package com.example.cashback.auth

import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.data.remote.TokenHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppTestBase() {
    /** Closes the app and forgets the in-memory tokens, as a new process would. */
    private fun restart(whileClosed: () -> Unit = {}) {
        // The lifecycle is run down to destroy before startApp builds a fresh activity.
        controller!!.pause().stop().destroy()
        TokenHolder.accessToken = null
        TokenHolder.refreshToken = null
        whileClosed()
        startApp()
    }

    @Test
    fun storedTokensSkipLoginAndAnExpiredOneIsRefreshed() {
        server.accessTokenTtlSeconds = 1
        try {
            loginAsNewUser()
            val tokens = app.appContainer.tokenManager
            var old: String? = null
            // The token is read after the sleep, so old holds the expired token that the refresh
            // must replace.
            restart { Thread.sleep(1500); old = runBlocking { tokens.getToken() } }
            UiDriver.waitFor("the main screen without login") { UiDriver.hasTag("main_screen") }
            assertNotEquals(old, runBlocking { tokens.getToken() })
        } finally {
            server.accessTokenTtlSeconds = 1800
        }
    }

    @Test
    fun refusedRefreshClearsTokensAndReturnsToLogin() {
        server.accessTokenTtlSeconds = 1
        try {
            loginAsNewUser()
            val tokens = app.appContainer.tokenManager
            restart {
                // Keeps the stored access token but swaps the refresh token for one the test
                // expects the server to refuse, so the restart cannot renew the session.
                runBlocking { tokens.saveTokens(tokens.getToken()!!, "rt-refused") }
                Thread.sleep(1500)
            }
            UiDriver.waitFor("the login screen") { UiDriver.hasTag("login_screen") }
            assertNull(runBlocking { tokens.getToken() })
        } finally {
            server.accessTokenTtlSeconds = 1800
        }
    }
}
