/*
 * Checks that the two consent links on the register screen open their documents and that each
 * document's Markdown is rendered. The test opens registration, taps each link with synthetic
 * touch events, and waits for the document screen to show the title. It then checks that Android
 * TextViews hold the title and no raw "# " heading marker, and goes back before trying the next
 * link.
 */
package com.example.cashback.auth

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.UiDriver.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Native graphics: the link offset comes from real text measurement (legacy mode measures 1 px a character). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentTest : AppTestBase() {
    /** The consent links are ClickableText (taps, no semantics click): taps near the end of the text's first line. */
    private fun tapLink(linkText: String) {
        // This takes the first text that ends with the link phrase, so the link has to be the last
        // words of that text.
        val node = UiDriver.nodes(merged = false).first { n -> n.texts().any { it.endsWith(linkText) } }
        val b = node.boundsInRoot
        // Aims 90% across and 10 px down, near the end of the first line. This only lands on the
        // link because native graphics gives real text widths.
        val x = b.left + b.width * 0.9f
        val y = b.top + 10f
        fun composeView(v: View): View? =
            v.takeIf { it is ViewRootForTest } ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeView(g.getChildAt(it)) } }
        // Touches go to the first Compose root under the decor view. boundsInRoot coordinates are
        // in that view's space.
        val view = composeView(activity.window.decorView)!!
        val t = SystemClock.uptimeMillis()
        // DOWN and UP share a down time with a 50 ms settle between them, so the gesture arrives
        // as one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        UiDriver.settle(50)
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        UiDriver.settle()
    }

    /**
     * Rendered Markdown lives in Android TextViews, which are not in Compose semantics, so the
     * view tree is walked directly.
     */
    private fun textViews(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun consentLinksOpenTheirDocuments() {
        startApp()
        UiDriver.clickTag("login_register_button")
        for ((link, title) in listOf(
            "Политикой обработки персональных данных" to "Согласие на обработку персональных данных",
            "Политику конфиденциальности" to "Политика конфиденциальности",
        )) {
            // Each pass waits for registration again, because the back button only returns to it
            // asynchronously.
            UiDriver.waitFor("the register screen") { UiDriver.hasTag("register_screen") }
            tapLink(link)
            UiDriver.waitFor("document '$title'") { UiDriver.hasTag("document_screen") && UiDriver.hasText(title) }
            UiDriver.waitFor("the Markdown text") { textViews(activity.window.decorView).any { it.contains(title) } }
            // A "# " in the text would mean the heading syntax was shown as text instead of being
            // rendered.
            assertTrue(textViews(activity.window.decorView).none { it.contains("# ") })
            UiDriver.clickTag("auth_back_button")
        }
    }
}
