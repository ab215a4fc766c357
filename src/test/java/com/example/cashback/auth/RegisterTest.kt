/*
 * Registers accounts through the form opened from the login screen, once with valid input and once
 * with bad input. openAndFillRegister starts the app, checks that the register button is enabled,
 * and types a login and email made unique from the clock, plus the given passwords. Success is
 * shown by a stored token and user id. Failure is shown by the message and by the register screen
 * staying open.
 */
package com.example.cashback.auth

import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class RegisterTest : AppTestBase() {
    /** Fills the register form reached from the login screen's register button. */
    private fun openAndFillRegister(password: String, confirm: String) {
        startApp()
        // A missing Disabled property means the register button is enabled.
        assertNull(UiDriver.node("login_register_button").config.getOrNull(SemanticsProperties.Disabled))
        UiDriver.clickTag("login_register_button")
        UiDriver.waitFor("the register screen") { UiDriver.hasTag("register_screen") }
        val n = System.nanoTime() % 1_000_000
        UiDriver.setText("register_login_field", "reg$n")
        UiDriver.setText("register_phone_field", "reg$n@example.com")
        UiDriver.setText("register_password_field", password)
        UiDriver.setText("register_confirm_field", confirm)
    }

    @Test
    fun registerLogsInAndOpensMain() {
        openAndFillRegister("secret123", "secret123")
        UiDriver.clickTag("register_consent_personal")
        UiDriver.clickTag("register_consent_privacy")
        UiDriver.clickTag("register_submit_button")
        UiDriver.waitFor("the main screen") { UiDriver.hasTag("main_screen") }
        val tokens = app.appContainer.tokenManager
        runBlocking {
            assertNotNull(tokens.getToken())
            assertNotNull(tokens.getUserId())
        }
    }

    @Test
    fun mismatchedPasswordsAndMissingConsentsStopRegistration() {
        openAndFillRegister("secret123", "secret124")
        UiDriver.clickTag("register_consent_personal")
        UiDriver.clickTag("register_consent_privacy")
        UiDriver.clickTag("register_submit_button")
        UiDriver.waitFor("mismatch message") { UiDriver.hasText("Пароли не совпадают") }
        UiDriver.setText("register_confirm_field", "secret123")
        // A second click unticks the privacy consent, leaving only the personal consent on for the
        // next submit.
        UiDriver.clickTag("register_consent_privacy")
        UiDriver.clickTag("register_submit_button")
        UiDriver.waitFor("consent message") { UiDriver.hasText("Необходимо принять соглашения") }
        assert(UiDriver.hasTag("register_screen"))
    }
}
