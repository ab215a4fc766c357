/*
 * Logs in through each OAuth provider by playing the browser's part. The app's ACTION_VIEW intent
 * is taken from Robolectric, and its URL is fetched without following redirects. The 302 Location
 * is then delivered back to the activity as a new intent. A run passes once the main screen shows
 * and a user id is stored.
 */
package com.example.cashback.auth

import android.content.Intent
import android.net.Uri
import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

class OAuthTest : AppTestBase() {
    /** Taps the provider's button, plays the browser (follows the authorize page) and delivers the redirect. */
    private fun logInWith(provider: String) {
        startApp()
        UiDriver.clickTag("login_oauth_$provider")
        var opened: Intent? = null
        // Polls the queue of started activities, keeping the intent once one appears.
        UiDriver.waitFor("the browser intent") { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        val page = URL(opened!!.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, because the Location header itself is the callback the app
        // must receive.
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        val redirect = Uri.parse(page.getHeaderField("Location"))
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, redirect))
        UiDriver.waitFor("the main screen") { UiDriver.hasTag("main_screen") }
        runBlocking { assertNotNull(app.appContainer.tokenManager.getUserId()) }
    }

    @Test
    fun logInWithYandex() = logInWith("yandex")

    @Test
    fun logInWithVk() = logInWith("vk")
}
