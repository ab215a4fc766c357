/*
 * Exercises the cards tab against the test server. Cards are seeded and read back through
 * RetrofitClient, bypassing the UI, so UI results can be checked against stored data. Bottom
 * sheets, suggestion rows and dialogs can live in separate windows. For that reason several
 * helpers walk every window root from WindowManagerGlobal, dispatch real MotionEvents or inject
 * IME insets instead of relying on UiDriver's clicks. Screenshot tests draw a PNG with AWT and
 * return it through a faked system picker result.
 */
package com.example.cashback.cards

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.UiDriver.texts
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Issue 7: the cards tab: list, add, edit, delete, categories from a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardsTest : AppTestBase() {

    /**
     * Cards as stored on the server; each item carries one category and percent, and the
     * assertions compare them as sets.
     */
    private fun serverCards() = runBlocking { RetrofitClient.instance.getUserCards() }

    /**
     * Each pair becomes one CategoryPercentItem, for example "Аптеки" to 5 gives category Аптеки
     * at 5 percent.
     */
    private fun addOnServer(bank: String, card: String, vararg categories: Pair<String, Int>) = runBlocking {
        RetrofitClient.instance.addUserCard(
            ApiService.AddUserCardRequest(bank, card, categories.map { CategoryPercentItem(it.first, it.second) })
        )
    }

    /**
     * Waits for a text only the loaded list shows, so later steps do not act on an empty tab.
     */
    private fun openCards(shown: String) {
        UiDriver.clickTag("bottom_nav_cards")
        UiDriver.waitFor("the cards tab with $shown") { UiDriver.hasText(shown) }
    }

    /**
     * One root view per registered window, dialogs and sheets included; names with no view are
     * dropped.
     */
    private fun roots(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.mapNotNull { g.getRootView(it) } }

    /** Shows (or hides) the soft keyboard as the platform reports it: IME insets on every window. */
    private fun keyboard(shown: Boolean) {
        // Builds one insets value with a 900 px bottom IME inset when shown and 0 when hidden. It
        // is applied to every window root, so each window, sheets included, sees the keyboard.
        val ime = WindowInsetsCompat.Type.ime()
        val insets = WindowInsetsCompat.Builder()
            .setInsets(ime, Insets.of(0, 0, 0, if (shown) 900 else 0)).setVisible(ime, shown).build()
        roots().forEach { ViewCompat.dispatchApplyWindowInsets(it, insets) }
        UiDriver.settle()
    }

    /** Types into the [index]-th text field on screen (for fields without a tag). */
    private fun typeInto(index: Int, text: String) {
        // Index counts only unmerged nodes that accept SetText, in tree order, so index 1 means
        // the second editable field.
        val field = UiDriver.nodes(merged = false).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        UiDriver.settle()
    }

    /** Taps the cross of the chip showing [label]. */
    private fun removeChip(label: String) {
        // Goes from each node showing the label to its parent, and takes the first parent that
        // also has a child showing the cross. The test fails if no such chip exists.
        val chip = UiDriver.nodes(merged = false).filter { label in it.texts() }.map { it.parent!! }
            .first { p -> p.children.any { "\u2715" in it.texts() } }
        chip.children.first { "\u2715" in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
        UiDriver.settle()
    }

    /** Taps, with a finger, the node (tagged [tag]) showing [text]: suggestion rows and the clear row take touches, not clicks. */
    private fun tap(tag: String?, text: String) {
        // Flattens the semantics subtree in pre-order.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        fun find(): Pair<ViewRootForTest, SemanticsNode>? {
            val roots = mutableListOf<ViewRootForTest>()
            // Collects Compose roots nested anywhere under each window root, since a window may
            // host several.
            fun collect(v: View) { if (v is ViewRootForTest) roots += v; (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { collect(g.getChildAt(it)) } } }
            roots().forEach(::collect)
            return roots.firstNotNullOfOrNull { r ->
                all(r.semanticsOwner.unmergedRootSemanticsNode)
                    .firstOrNull { n -> if (tag == null) text in n.texts() else n.config.getOrNull(SemanticsProperties.TestTag) == tag && n.children.any { text in it.texts() } }
                    ?.let { n -> r to n }
            }
        }
        // On screen and no longer moving with the sheet's slide-in
        var last: androidx.compose.ui.geometry.Rect? = null
        UiDriver.waitFor("$text laid out and still") {
            // Passes only when two polls in a row report the same bounds, the width is positive
            // and the bottom lies within the root view. This stops the tap from landing while a
            // sheet is still sliding.
            find()!!.let { (r, n) -> val b = n.boundsInRoot; (b == last && b.width > 0 && b.bottom <= r.view.height).also { last = b } }
        }
        val (root, node) = find()!!
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // Both events share the same down time, with a 50 ms settle between them, so the pair
        // reads as one short tap at the node's centre.
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        UiDriver.settle(50)
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
        UiDriver.settle()
    }

    /** Drags the list down by [px] pixels, as a finger would. */
    private fun pullDown(px: Float) {
        // Takes the first Compose root in a depth-first walk under the activity's decor view.
        fun find(v: View): View? = v.takeIf { it is ViewRootForTest }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(activity.window.decorView)!!
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 600f, y, 0))
        send(MotionEvent.ACTION_DOWN, 700f)
        // Twenty moves, 16 ms apart, each px/20 further down. For 1200 px the finger moves from y
        // 700 to 1900 in 60 px steps.
        for (i in 1..20) { UiDriver.settle(16); send(MotionEvent.ACTION_MOVE, 700f + px * i / 20) }
        send(MotionEvent.ACTION_UP, 700f + px)
        UiDriver.settle()
    }

    @Test
    fun listShowsCardsWithCategoriesAndPullRefreshes() {
        loginAsNewUser()
        addOnServer("Сбербанк", "СберКарта", "Аптеки" to 5, "Такси" to 3)
        openCards("Аптеки 5%")
        assertTrue(UiDriver.hasText("СберКарта") && UiDriver.hasText("Такси 3%"))
        addOnServer("ВТБ", "ВТБ Мультикарта", "АЗС" to 4)
        // The card added on the server must not appear by itself; only the pull below reloads the
        // list.
        UiDriver.settle(500)
        assertTrue(!UiDriver.hasText("ВТБ Мультикарта"))
        pullDown(1200f)
        UiDriver.waitFor("the new card after the pull") { UiDriver.hasText("ВТБ Мультикарта") && UiDriver.hasText("АЗС 4%") }
    }

    @Test
    fun addCardFromCatalogWithChecksAndLeaveConfirmation() {
        loginAsNewUser()
        openCards("Мои Карты")
        UiDriver.clickTag("cards_add_fab")
        UiDriver.waitFor("the add sheet") { UiDriver.hasTag("add_card_sheet") }
        // With the keyboard reported as open, the suggestion must still be tappable above the 900
        // px inset.
        keyboard(true)
        UiDriver.setText("add_card_bank_field", "Альф")
        UiDriver.waitFor("the bank suggestion") { UiDriver.hasTag("add_card_bank_suggestion") }
        // The suggestion row needs a real touch, so tap is used; picking it must fill in the card
        // name.
        tap("add_card_bank_suggestion", "Альфа-Банк")
        UiDriver.waitFor("the card name filled in") { UiDriver.hasText("Альфа-Банк Дебетовая") }

        UiDriver.setText("add_card_category_field", "Аптеки")
        UiDriver.clickTag("add_card_add_category_button")
        UiDriver.waitFor("the unknown category refused") { UiDriver.hasText("У банка Альфа-Банк нет категории «Аптеки»!") }
        UiDriver.setText("add_card_category_field", "Такси")
        UiDriver.setText("add_card_percent_box", "7")
        UiDriver.clickTag("add_card_add_category_button")
        UiDriver.waitFor("the chip") { UiDriver.hasText("Такси 7%") }
        // The percent box is not retyped here; the wait below expects the empty box to become 1%.
        UiDriver.setText("add_card_category_field", "АЗС")
        UiDriver.clickTag("add_card_add_category_button")
        UiDriver.waitFor("an empty percent taken as 1") { UiDriver.hasText("АЗС 1%") }

        // Hides the keyboard before Cancel, so the cancel button and dialog are not under the
        // inset.
        keyboard(false)
        UiDriver.clickTag("add_card_cancel_button")
        UiDriver.waitFor("the leave question") { UiDriver.hasText("Несохранённые изменения") }
        // Answering Продолжить keeps the sheet open with its chips, which the save below depends
        // on.
        UiDriver.click("Продолжить")
        UiDriver.clickTag("add_card_save_button")
        UiDriver.waitFor("the new card in the list") { !UiDriver.hasTag("add_card_sheet") && UiDriver.hasText("Такси 7%") }
        // Only the two chips reach the server; the refused Аптеки is not stored.
        assertEquals(setOf("Такси" to 7, "АЗС" to 1), serverCards().map { it.category to it.percent }.toSet())
        assertEquals(setOf("Альфа-Банк Дебетовая"), serverCards().map { it.card }.toSet())
    }

    @Test
    fun editCategoriesSaveAndCancelAsksFirst() {
        loginAsNewUser()
        addOnServer("Т Банк", "Black", "Аптеки" to 5, "Фастфуд" to 2)
        openCards("Аптеки 5%")
        UiDriver.clickTag("cards_item")
        UiDriver.waitFor("the edit sheet") { UiDriver.hasTag("edit_card_sheet") }
        // Removing a chip makes the sheet dirty, so cancelling must ask before discarding the
        // change.
        removeChip("Аптеки 5%")
        UiDriver.clickTag("edit_card_cancel_button")
        UiDriver.waitFor("the cancel question") { UiDriver.hasText("Отменить изменения?") }
        UiDriver.click("Продолжить")
        UiDriver.setText("edit_card_category_field", "АЗС")
        // The category field is tagged but the percent field is not, so the percent is typed into
        // the second editable field.
        typeInto(1, "6")
        UiDriver.clickTag("edit_card_add_category_button")
        UiDriver.waitFor("the new chip") { UiDriver.hasText("АЗС 6%") }
        UiDriver.clickTag("edit_card_save_button")
        UiDriver.waitFor("the saved card") { !UiDriver.hasTag("edit_card_sheet") && UiDriver.hasText("АЗС 6%") }
        // The removed Аптеки is gone and the new АЗС is stored alongside Фастфуд.
        assertEquals(setOf("Фастфуд" to 2, "АЗС" to 6), serverCards().map { it.category to it.percent }.toSet())

        // clearing every category is refused on save
        UiDriver.clickTag("cards_item")
        UiDriver.waitFor("the edit sheet") { UiDriver.hasText("Очистить категории") }
        // Finds the clear row by its text alone and taps it with a finger, because it takes
        // touches rather than clicks.
        tap(null, "Очистить категории")
        UiDriver.clickTag("edit_card_save_button")
        UiDriver.waitFor("the refusal") { UiDriver.hasText("Добавьте хотя бы одну категорию!") }
    }

    @Test
    fun deleteAfterConfirming() {
        loginAsNewUser()
        addOnServer("ВТБ", "ВТБ Мультикарта", "АЗС" to 4)
        openCards("АЗС 4%")
        UiDriver.clickTag("cards_item")
        UiDriver.waitFor("the edit sheet") { UiDriver.hasTag("edit_card_sheet") }
        UiDriver.clickTag("edit_card_delete_button")
        UiDriver.waitFor("the delete question") { UiDriver.hasText("Удалить карту?") }
        UiDriver.click("Да, удалить")
        UiDriver.waitFor("the card gone") { !UiDriver.hasTag("edit_card_sheet") && !UiDriver.hasText("АЗС 4%") }
        // Seeded with a single card, so after deletion the server must hold none.
        assertTrue(serverCards().isEmpty())
    }

    /** A PNG with [lines] of black text on white, as a bank app's screenshot. */
    private fun screenshot(name: String, vararg lines: String): Uri {
        // Width is 900 and height is 120 plus 90 per line; three lines give 390 px. Baselines sit
        // at y 100, 190, 280 with x 40 and a 48 pt font.
        val img = BufferedImage(900, 120 + 90 * lines.size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = java.awt.Color.WHITE; fillRect(0, 0, img.width, img.height)
            color = java.awt.Color.BLACK; font = Font("DejaVu Sans", Font.PLAIN, 48)
            lines.forEachIndexed { i, l -> drawString(l, 40, 100 + 90 * i) }
            dispose()
        }
        // Written under target/test-screenshots, creating the folder if needed; an existing file
        // of the same name is overwritten.
        val file = File("target/test-screenshots/$name.png").apply { parentFile.mkdirs() }
        ImageIO.write(img, "png", file)
        return Uri.fromFile(file.absoluteFile)
    }

    /** Opens the system picker from the detect sheet and returns [uri] as the platform would. */
    private fun pick(uri: Uri, from: String = "detect_screenshot_pick") {
        UiDriver.clickTag(from)
        // Takes the activity-for-result request the click started and answers it with RESULT_OK
        // and the file URI as data.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        UiDriver.settle()
    }

    @Test
    fun detectCategoriesFromScreenshotIntoTheAddSheet() {
        loginAsNewUser()
        openCards("Мои Карты")
        UiDriver.clickTag("cards_add_fab")
        UiDriver.setText("add_card_bank_field", "Т Банк")
        UiDriver.clickTag("add_card_scan_button")
        UiDriver.waitFor("the detect sheet") { UiDriver.hasTag("detect_sheet_content") }

        // An image with no category lines must end in the error state; the long timeout leaves
        // time for recognition.
        pick(screenshot("blank", "Добро пожаловать"))
        UiDriver.click("Продолжить")
        UiDriver.waitFor("the error", 60_000) { UiDriver.hasTag("detect_error_state") }

        // From the error state, the pick control is tagged detect_error_state, so the retry uses
        // that tag.
        pick(screenshot("cashback", "Супермаркеты 5%", "АЗС 3%", "Кино 10%"), from = "detect_error_state")
        UiDriver.click("Продолжить")
        UiDriver.waitFor("the found categories", 60_000) { UiDriver.hasTag("detect_success_state") }
        // Кино 10% is in the image but must not be among the detected categories.
        assertTrue(UiDriver.hasText("Супермаркеты 5%") && UiDriver.hasText("АЗС 3%") && !UiDriver.hasText("Кино 10%"))
        UiDriver.click("Сохранить")
        UiDriver.waitFor("the categories in the add sheet") {
            UiDriver.hasTag("add_card_sheet") && UiDriver.hasText("Супермаркеты 5%") && UiDriver.hasText("АЗС 3%")
        }
    }
}
