/*
 * Covers the history tab from login onward. Cards and purchases are seeded through RetrofitClient,
 * and the tab is then read through UiDriver texts and tags. A single test calls aggregateHistory
 * directly with a fixed today to check day labels and month grouping. Sheets and dialogs share the
 * window with the list, so clickIn scopes clicks to a tagged subtree, and swipeLeft drives a
 * finger swipe on the Compose root.
 */
package com.example.cashback.history

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.UiDriver.texts
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.RetrofitClient
import com.example.cashback.data.remote.request.PurchaseRequest
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.presentation.history.aggregateHistory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** Issue 8: the history tab, from the app's start against the stubs/ server. */
class HistoryTest : AppTestBase() {
    /**
     * Russian month name for the current month, indexed as monthValue minus 1, e.g. March gives
     * Март.
     */
    private val month = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
        "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")[LocalDate.now().monthValue - 1]

    /** Logs in, buys 1000₽ at Пятёрочка (Т Банк 5%) and, with [pharmacy], 500₽ at Аптека Ригла (Альфа-Банк 10%); opens history. */
    private fun openHistoryWithPurchases(pharmacy: Boolean = true) {
        loginAsNewUser()
        runBlocking {
            val api = RetrofitClient.instance
            // Each card has one category. Expected cashback is 1000 at 5% = 50 and 500 at 10% =
            // 50, 100 in total.
            api.addUserCard(ApiService.AddUserCardRequest("Т Банк", "Black", listOf(CategoryPercentItem("Супермаркеты", 5))))
            api.addUserCard(ApiService.AddUserCardRequest("Альфа-Банк", "Альфа-Карта", listOf(CategoryPercentItem("Аптеки", 10))))
            api.savePurchase(PurchaseRequest(1, "5411", 1000.0))
            if (pharmacy) api.savePurchase(PurchaseRequest(3, "5912", 500.0))
        }
        UiDriver.clickTag("bottom_nav_history")
        // Waits for a purchase and the Сегодня label, so the purchases made just now have loaded.
        UiDriver.waitFor("the purchases") { UiDriver.hasText("Пятёрочка") && UiDriver.hasText("Сегодня") }
    }

    /** Clicks the clickable holding [text] inside the node tagged [tag] (sheets share the window with the list). */
    private fun clickIn(tag: String, text: String) {
        // Depth-first search for the first clickable node whose own texts or its direct children's
        // texts contain the text. It fails if nothing inside the tagged node matches.
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsActions.OnClick) != null && (n.texts() + n.children.flatMap { it.texts() }).contains(text)) n
            else n.children.firstNotNullOfOrNull(::find)
        find(UiDriver.node(tag))!!.config[SemanticsActions.OnClick].action!!.invoke()
        UiDriver.settle()
    }

    private fun totals(spent: String, cashback: String) =
        UiDriver.hasText(spent) && UiDriver.hasText(cashback)

    @Test
    fun purchasesGroupedByDayUnderMonthWithTotals() {
        openHistoryWithPurchases()
        val t = UiDriver.texts()
        // The screen's text order must be month header, then the Сегодня label, then the purchase
        // rows below it.
        assertTrue(t.indexOf(month) < t.indexOf("Сегодня") && t.indexOf("Сегодня") < t.indexOf("Аптека Ригла"))
        assertTrue(t.containsAll(listOf("1 000.00₽", "+50.00₽", "500.00₽", "+50.00₽")))
        // Totals are 1000 + 500 = 1500 spent and 50 + 50 = 100 cashback.
        assertTrue(totals("1 500.00₽", "100.00₽"))
    }

    @Test
    fun yesterdayAndOlderDaysGetTheirOwnLabelsAndMonths() {
        val today = LocalDate.of(2025, 3, 1)
        fun p(id: Int, date: LocalDate) = PurchaseHistoryItem(id, "S", null, "B", "", "C", price = 10.0, cashback = 1.0, date = date.toString())
        // Today is 2025-03-01. One day back is 28 February, labelled Вчера under Февраль; two days
        // back is 27 February, labelled by its date.
        val groups = aggregateHistory(listOf(p(1, today), p(2, today.minusDays(1)), p(3, today.minusDays(2))), today).dayGroups
        assertEquals(listOf("Сегодня" to "Март", "Вчера" to "Февраль", "27 февраля" to "Февраль"), groups.map { it.label to it.monthLabel })
        // the same day of another year is a day of its own
        val years = aggregateHistory(listOf(p(1, LocalDate.of(2025, 1, 5)), p(2, LocalDate.of(2024, 1, 5))), today).dayGroups
        // Both dates are 5 January but in different years, so each purchase forms its own group,
        // in the order given.
        assertEquals(listOf(listOf(1), listOf(2)), years.map { g -> g.purchases.map { it.id } })
    }

    @Test
    fun filtersByBankAndCategoryAndClearingAChipDropsIt() {
        openHistoryWithPurchases()
        UiDriver.click("Карты и Банки")
        UiDriver.waitFor("the bank list") { UiDriver.hasText("Банк") }
        UiDriver.click("Альфа-Банк")
        // With only Альфа-Банк, the totals drop to the pharmacy's 500 spent and 50 cashback.
        UiDriver.waitFor("only Альфа-Банк") { !UiDriver.hasText("Пятёрочка") && UiDriver.hasText("Аптека Ригла") && totals("500.00₽", "50.00₽") }
        UiDriver.click("x") // the chip's cross
        // Clearing the chip restores both purchases, the default Карты и Банки label and the full
        // totals.
        UiDriver.waitFor("both again") { UiDriver.hasText("Пятёрочка") && UiDriver.hasText("Карты и Банки") && totals("1 500.00₽", "100.00₽") }
        UiDriver.click("Все категории")
        UiDriver.click("Супермаркеты")
        UiDriver.waitFor("only Супермаркеты") { UiDriver.hasText("Пятёрочка") && !UiDriver.hasText("Аптека Ригла") }
    }

    @Test
    fun periodPickerNarrowsTheList() {
        openHistoryWithPurchases(pharmacy = false)
        UiDriver.click("За всё время")
        UiDriver.waitFor("the picker with this month") { UiDriver.hasTag("period_picker_screen") && UiDriver.hasText(month, substring = true) }
        // The same day twice makes a period of one day.
        UiDriver.click("1"); UiDriver.click("1") // the first of this month, a one-day period
        UiDriver.click("2") // a later day begins a new period: the old end is dropped
        assertTrue(UiDriver.hasText("до —"))
        UiDriver.click("1") // an earlier day ends it: the 1st to the 2nd
        UiDriver.clickTag("period_picker_save")
        // The seeded purchase is dated today. It stays listed only if today is the 1st or 2nd;
        // otherwise the empty-period message must show instead.
        val todayIn = LocalDate.now().dayOfMonth <= 2
        UiDriver.waitFor("the period applied") {
            UiDriver.hasTag("history_screen") && UiDriver.hasText(month) && !UiDriver.hasText("За всё время") &&
                UiDriver.hasText("Пятёрочка") == todayIn && UiDriver.hasText("Нет покупок за этот период") != todayIn
        }
    }

    @Test
    fun swipeEditPriceShowsNewCashback() {
        openHistoryWithPurchases(pharmacy = false)
        // The unmerged node showing the shop name; its left edge is the reference for the swipe.
        val name = UiDriver.nodes(merged = false).first { "Пятёрочка" in it.texts() }
        val x0 = name.boundsInWindow.left
        swipeLeft(name.boundsInWindow.center.y)
        // The row must have slid more than 100 px left, exposing the Изменить action.
        assertTrue(UiDriver.nodes(merged = false).first { "Пятёрочка" in it.texts() }.boundsInWindow.left < x0 - 100)
        UiDriver.click("Изменить")
        UiDriver.setText("edit_purchase_amount", "2000")
        // Сохранить may also appear outside the sheet, so the click is scoped to the sheet.
        clickIn("edit_purchase_bottom_sheet", "Сохранить")
        UiDriver.waitFor("the new price and cashback") {
            // 2000 at 5% gives +100 cashback, and the totals follow the new price.
            !UiDriver.hasTag("edit_purchase_bottom_sheet") && UiDriver.hasText("2 000.00₽") && UiDriver.hasText("+100.00₽") && totals("2 000.00₽", "100.00₽")
        }
    }

    @Test
    fun deleteAfterConfirmationLeavesListAndTotals() {
        openHistoryWithPurchases()
        UiDriver.click("Удалить") // the first row: Аптека Ригла, the newest
        UiDriver.waitFor("the dialog") { UiDriver.hasTag("delete_purchase_dialog") && UiDriver.hasText("Вы действительно хотите удалить покупку?") }
        clickIn("delete_purchase_dialog", "Удалить")
        UiDriver.waitFor("the purchase gone") {
            !UiDriver.hasTag("delete_purchase_dialog") && !UiDriver.hasText("Аптека Ригла") && totals("1 000.00₽", "50.00₽")
        }
    }

    @Test
    fun offerCardAtTheTopOpensTheOffer() {
        openHistoryWithPurchases(pharmacy = false)
        UiDriver.waitFor("the offer card") { UiDriver.hasText("от Альфа-Банк") }
        UiDriver.click("от Альфа-Банк")
        UiDriver.waitFor("the offer's details") { UiDriver.hasTag("offers_detail_screen") && UiDriver.hasText("Альфа-Карта") }
    }

    /**
     * Depth-first search returning the first non-null result of pick over the view tree.
     */
    private fun <T> find(v: View, pick: (View) -> T?): T? = pick(v)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pick) } }

    /** Drags a finger 400px to the left along [y], as a swipe on a row. */
    private fun swipeLeft(y: Float) {
        // Touches go to the first Compose root under the decor view, where the list lives.
        val view = find(activity.window.decorView) { it.takeIf { v -> v is ViewRootForTest } }!!
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, 900f)
        // Twenty moves of 20 px, 16 ms apart, take the finger from x 900 to x 500, ending at the
        // up point.
        for (i in 1..20) { UiDriver.settle(16); send(MotionEvent.ACTION_MOVE, 900f - 20f * i) }
        send(MotionEvent.ACTION_UP, 500f)
        UiDriver.settle()
    }
}
