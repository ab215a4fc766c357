package com.example.cashback

import android.content.Intent
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.platform.app.InstrumentationRegistry
import com.example.cashback.data.remote.RetrofitClient
import com.example.cashback.stubs.StubServer
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor

/**
 * Base of the job tests: one stubs/ server per JVM, the app's base URL pointed at it, MainActivity started
 * as Android would (application from the manifest, splash, setContent), driven through [UiDriver].
 *
 * Usage: `class XTest : AppTestBase() { @Test fun job() { val u = loginAsNewUser(); UiDriver.click("..."); ... } }`
 * Run: `mvn -o -q test -Dtest=XTest` (add `-DredirectTestOutput=false` to see println output).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTestBase {
    companion object {
        val server: StubServer by lazy { StubServer().start() }
        private val users = AtomicInteger()
    }

    data class User(val email: String, val password: String, val fullName: String, val id: Int)

    val app: CashbackApplication get() = org.robolectric.RuntimeEnvironment.getApplication() as CashbackApplication
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    /**
     * Compose's AndroidUiDispatcher.Main is one per JVM: it keeps the first test's Choreographer (whose clock Robolectric
     * resets) and may keep a "dispatch scheduled" flag whose posted callback Robolectric dropped, after which no
     * recomposition runs. Point it at this test's Choreographer and clear the flags.
     */
    @Before
    fun resetComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        // A phone after a tap is in touch mode. Out of it, a bottom sheet's drag handle takes focus and shows its
        // tooltip popup, whose endless frame loop keeps Robolectric's looper from ever going idle.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @Before
    fun pointAppAtServer() {
        RetrofitClient.baseUrl = server.baseUrl
        // DataStore and the caches are process-wide: every test starts logged out
        runBlocking { app.appContainer.tokenManager.clearTokens() }
    }

    @After
    fun closeApp() {
        controller?.pause()?.stop()?.destroy()
    }

    /** POSTs JSON to the stub server; returns the status code and the body. */
    fun post(path: String, body: Any): Pair<Int, String> {
        val c = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        return code to text
    }

    /** A new user registered on the stub server (not logged in). */
    fun newUser(): User {
        val n = users.incrementAndGet()
        val email = "user${n}_${System.nanoTime() % 100000}@example.com"
        val (code, body) = post("api/auth/register", mapOf("email" to email, "password" to "secret123", "full_name" to "Тест Тестов $n", "device" to "Android"))
        check(code in 200..299) { "register failed: $code $body" }
        val id = (Gson().fromJson(body, Map::class.java)["id"] as Double).toInt()
        return User(email, "secret123", "Тест Тестов $n", id)
    }

    /** Starts MainActivity and waits until the splash is gone. */
    fun startApp(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        UiDriver.waitFor("the end of the splash", 20_000) { !UiDriver.hasTag("splash_screen") && UiDriver.texts().isNotEmpty() }
        return activity
    }

    /** Logs [user] in through the login screen and waits for the main screen. */
    fun logIn(user: User) {
        UiDriver.setText("login_phone_field", user.email)
        UiDriver.setText("login_password_field", user.password)
        UiDriver.clickTag("login_submit_button")
        // the main screen shows an empty background until the user id is read; wait for its bar
        UiDriver.waitFor("the main screen") { UiDriver.hasTag("main_screen") && UiDriver.hasTag("bottom_nav_home") }
    }

    /** Registers a new user, starts the app and logs in through the login screen. */
    fun loginAsNewUser(): User = newUser().also { startApp(); logIn(it) }
}
