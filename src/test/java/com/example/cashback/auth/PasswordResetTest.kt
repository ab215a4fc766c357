/*
 * Walks the forgot-password flow: request a code, submit a wrong one, resend, submit the refilled
 * code, set a new password and log in with it. The server's resend cooldown is zeroed so the
 * resend is allowed at once. It is restored to 60 in finally, even when a step fails.
 */
package com.example.cashback.auth

import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.UiDriver.texts
import org.junit.Assert.assertEquals
import org.junit.Test

class PasswordResetTest : AppTestBase() {
    /** The four code cells joined (each tag sits on the box around the cell's field). */
    private fun code() = (0 until 4).joinToString("") { i ->
        UiDriver.node(if (i == 0) "reset_code_field" else "reset_code_field_$i").children.flatMap { it.texts() }.joinToString("")
    }

    @Test
    fun forgotPasswordResetsItAndTheNewOneLogsIn() {
        val user = newUser()
        server.resetCodeCooldownSeconds = 0
        try {
            startApp()
            UiDriver.clickTag("login_forgot_password")
            UiDriver.setText("forgot_email_field", user.email)
            UiDriver.clickTag("forgot_submit_button")
            // Waits until all four cells hold a digit, not just until the screen appears.
            UiDriver.waitFor("the code screen") { UiDriver.hasTag("reset_code_screen") && code().length == 4 }
            val first = code()
            // Picks a code sure to differ from the shown one: 1111 if the shown code is 0000,
            // otherwise 0000.
            UiDriver.setText("reset_code_field", if (first == "0000") "1111" else "0000")
            UiDriver.clickTag("reset_code_submit_button")
            UiDriver.waitFor("the server's message") { UiDriver.hasText("Неверный код") }
            UiDriver.clickTag("reset_code_resend_button")
            UiDriver.waitFor("the resend message") { UiDriver.hasText("Код отправлен на ${user.email}") }
            // The resend refills the cells, and the submit below sends that refilled code.
            assertEquals(4, code().length)
            UiDriver.clickTag("reset_code_submit_button")
            UiDriver.waitFor("the new password screen") { UiDriver.hasTag("new_password_screen") }
            UiDriver.setText("new_password_field", "newsecret1")
            UiDriver.setText("new_password_confirm_field", "newsecret1")
            UiDriver.clickTag("new_password_submit_button")
            UiDriver.waitFor("the login screen") { UiDriver.hasTag("login_screen") }
            logIn(user.copy(password = "newsecret1"))
        } finally {
            server.resetCodeCooldownSeconds = 60
        }
    }
}
