/*
 * Drives the login screen end to end against the test server. AppTestBase helpers create users and
 * start the app, and UiDriver types into, taps and waits on tagged Compose nodes. A successful
 * login is proven through the app container's token manager, whose getters are read inside
 * runBlocking. A failed login is proven by the message shown and by the login screen staying in
 * place.
 */
package com.example.cashback.auth

import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class LoginTest : AppTestBase() {
    @Test
    fun logInWithEmailSavesTokensAndUserId() {
        // loginAsNewUser returns the user it created, so its id can be compared with the id the
        // token manager stored.
        val user = loginAsNewUser()
        val tokens = app.appContainer.tokenManager
        runBlocking {
            assertNotNull(tokens.getToken())
            assertEquals(user.id, tokens.getUserId())
        }
    }

    @Test
    fun logInWithLoginName() {
        val user = newUser()
        startApp()
        // The user's fullName goes into the email slot, so logIn types the login name where an
        // email would go. Only a matching stored id proves the server accepted the name.
        logIn(user.copy(email = user.fullName))
        assertEquals(user.id, runBlocking { app.appContainer.tokenManager.getUserId() })
    }

    @Test
    fun typedCredentialsStayAfterAVisitToForgotPassword() {
        val user = newUser()
        startApp()
        UiDriver.setText("login_phone_field", user.email)
        UiDriver.setText("login_password_field", user.password)
        UiDriver.clickTag("login_forgot_password")
        UiDriver.waitFor("the forgot password screen") { UiDriver.hasTag("forgot_screen") }
        // Goes back through the dispatcher rather than a button. The next wait needs the typed
        // email still on screen, and the submit after it logs in only if the typed password
        // survived as well.
        activity.onBackPressedDispatcher.onBackPressed()
        UiDriver.waitFor("the login screen with the login") { UiDriver.hasTag("login_screen") && UiDriver.hasText(user.email) }
        UiDriver.clickTag("login_submit_button")
        UiDriver.waitFor("the main screen") { UiDriver.hasTag("main_screen") }
    }

    @Test
    fun wrongPasswordUnknownUserAndEmptyFieldShowMessages() {
        val user = newUser()
        startApp()
        UiDriver.setText("login_phone_field", user.email)
        UiDriver.setText("login_password_field", "wrong-password")
        UiDriver.clickTag("login_submit_button")
        UiDriver.waitFor("wrong password message") { UiDriver.hasText("Неверный логин/телефон или пароль") }
        // The wrong password typed earlier stays in place, so only the unknown login changes which
        // message appears.
        UiDriver.setText("login_phone_field", "nobody@example.com")
        UiDriver.clickTag("login_submit_button")
        UiDriver.waitFor("unknown user message") { UiDriver.hasText("Пользователь не найден") }
        // A known login with an empty password must give the same message as a wrong password.
        UiDriver.setText("login_password_field", "")
        UiDriver.setText("login_phone_field", user.email)
        UiDriver.clickTag("login_submit_button")
        UiDriver.waitFor("empty password message") { UiDriver.hasText("Неверный логин/телефон или пароль") }
        assert(UiDriver.hasTag("login_screen"))
    }
}
