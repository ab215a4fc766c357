package com.example.cashback

import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (surefire leaves it out of the normal run): starts the stubs/ server, launches MainActivity,
 * waits through the splash and saves a screenshot per step under target/screenshots, printing the texts on screen.
 *   mvn -q -Dtest=AppRunner -DredirectTestOutput=false test
 *   mvn -q -Dtest=AppRunner -DredirectTestOutput=false -Dapp.login=true "-Dapp.clicks=Карты|История" test
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner : AppTestBase() {
    @Test
    fun run() {
        val out = File(System.getProperty("app.out", "target/screenshots"))
        val clicks = System.getProperty("app.clicks", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }
        println("APP: stub server at ${server.baseUrl}")
        if (System.getProperty("app.login") == "true") loginAsNewUser() else startApp()
        fun shot(i: Int, what: String) {
            UiDriver.settle(500)
            val f = File(out, "run-%02d-%s.png".format(i, what.replace(Regex("[^\\p{L}0-9]+"), "_").lowercase()))
            UiDriver.screenshot(f)
            println("APP[$i] after '$what': ${UiDriver.texts()}  -> ${f.absolutePath}")
        }
        shot(0, "start")
        clicks.forEachIndexed { i, t -> UiDriver.click(t); shot(i + 1, t) }
    }
}
