/*
 * Tests the offers tab and its details against the stub server. Offer flags are set straight
 * through RetrofitClient, or by the UI, and are then read back from the server with serverOffer.
 * The flags decide the tab: ordered offers go to one tab, dismissed offers to the not-interested
 * tab, and the rest to the current tab. A refresh of the shown list happens only on a pull, done
 * with raw touch events sent to the Compose root view. Other tests cover server images in
 * AppDataCache, the error item when the server is unreachable, Markdown rendered into a TextView,
 * the link intent, and the offer card shown on the cards and history tabs.
 */
package com.example.cashback.offers

import android.content.Intent
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.RetrofitClient
import com.example.cashback.data.remote.request.PurchaseRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Issue 9: the offers tab, an offer's details, "not interested", the Telegram link, OfferCard. */
class OffersTest : AppTestBase() {

    /**
     * Waits for a card's text, by default the first offer's, so later clicks find a loaded list.
     */
    private fun openOffers(first: String = "от Т Банк") {
        UiDriver.clickTag("bottom_nav_offers")
        UiDriver.waitFor("the offers") { UiDriver.hasText(first) }
    }

    /**
     * Fetches the whole offer list from the server on each call and takes the one with this id. It
     * throws if that id is missing. Inside waitFor, every poll makes a new request.
     */
    private fun serverOffer(id: Int) = runBlocking { RetrofitClient.instance.getOffers() }.first { it.id == id }

    /**
     * Depth-first search over the view tree that returns the first non-null result of pick.
     */
    private fun <T> find(v: View, pick: (View) -> T?): T? = pick(v)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pick) } }

    /** Drags the offers list down by [px] pixels, as a finger would. */
    private fun pullDown(px: Float) {
        // The same gesture as on the main screen: from y 700 down by px in 20 steps, sent to the
        // Compose root view.
        val view = find(activity.window.decorView) { it.takeIf { v -> v is ViewRootForTest } }!!
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 600f, y, 0))
        send(MotionEvent.ACTION_DOWN, 700f)
        for (i in 1..20) { UiDriver.settle(16); send(MotionEvent.ACTION_MOVE, 700f + px * i / 20) }
        send(MotionEvent.ACTION_UP, 700f + px)
        UiDriver.settle()
    }

    @Test
    fun tabsFollowServerFlagsCardsShowServerImagesAndPullRefreshes() {
        loginAsNewUser()
        // Offer 1 is ordered and offer 2 dismissed on the server before the tab opens. So the
        // current tab must lack both, and offer 3's bank leads it.
        runBlocking { RetrofitClient.instance.orderOffer(1); RetrofitClient.instance.dismissOffer(2) }
        openOffers("от Озон Банк")
        UiDriver.waitFor("Актуальное without offers 1 and 2") {
            UiDriver.hasText("от Озон Банк") && !UiDriver.hasText("от Т Банк") && !UiDriver.hasText("от Альфа-Банк")
        }
        // each card draws its image through BackendImage, which keeps the server's bytes in the image cache (emptied
        // at logout; no prefetch runs after a login through the login screen)
        val image = { id: Int -> RetrofitClient.absoluteUrl("static/offers/$id.png") }
        UiDriver.waitFor("offer 3's image from the server") { AppDataCache.offerImages.get(image(3)) != null }
        // Offer 2's card has not been drawn yet, since it sits in the other tab, so its image must
        // not be in the cache.
        assertTrue(AppDataCache.offerImages.get(image(2)) == null)
        UiDriver.clickTag("offers_tab_not_interested")
        UiDriver.waitFor("Не интересует") { UiDriver.hasText("от Альфа-Банк") && !UiDriver.hasText("от Озон Банк") }
        UiDriver.waitFor("offer 2's image from the server") { AppDataCache.offerImages.get(image(2)) != null }
        UiDriver.clickTag("offers_tab_ordered")
        UiDriver.waitFor("Оформленные") { UiDriver.hasText("от Т Банк") && !UiDriver.hasText("от Альфа-Банк") }

        // ordered elsewhere: only a pull shows it
        runBlocking { RetrofitClient.instance.orderOffer(3) }
        // Half a second with no pull must leave the ordered tab unchanged. The screen does not
        // pick up a change made on the server by itself.
        UiDriver.settle(500)
        assertFalse(UiDriver.hasText("от Озон Банк"))
        // 1200 px, a longer drag than the main screen's default 600.
        pullDown(1200f)
        UiDriver.waitFor("offer 3 in Оформленные after the pull") { UiDriver.hasText("от Озон Банк") }
    }

    @Test
    fun unreachableServerShowsTheErrorItem() {
        loginAsNewUser()
        // Port 1 on localhost accepts no connection. Clearing AppDataCache.offers forces the tab
        // to load again, and the load fails.
        RetrofitClient.baseUrl = "http://127.0.0.1:1/"
        AppDataCache.offers.value = null
        UiDriver.clickTag("bottom_nav_offers")
        UiDriver.waitFor("the error item") { UiDriver.hasTag("offers_error") }
        assertTrue(UiDriver.hasText("Не удалось загрузить предложения"))
    }

    @Test
    fun detailsShowMarkdownConditionsAndOrderMovesTheOfferToOrdered() {
        loginAsNewUser()
        openOffers()
        UiDriver.click("от Т Банк")
        UiDriver.waitFor("the details") { UiDriver.hasTag("offers_detail_screen") && UiDriver.hasText("Дебетовая карта Black") }
        assertTrue(UiDriver.hasText("до 30%") && UiDriver.hasText("500 ₽"))
        // The conditions are shown in a classic TextView, which this search finds by its content.
        // No raw Markdown markers may remain, and spans must carry the formatting.
        val conditions = find(activity.window.decorView) { (it as? TextView)?.text?.takeIf { t -> "Оформите карту" in t } }!!
        assertFalse("##" in conditions || "**" in conditions)
        assertTrue((conditions as Spanned).getSpans(0, conditions.length, Any::class.java).isNotEmpty())

        UiDriver.click("Оформить")
        // Polls the server until the order from the button is stored there.
        UiDriver.waitFor("the order on the server") { serverOffer(1).added }
        UiDriver.click("Назад")
        UiDriver.clickTag("offers_tab_ordered")
        UiDriver.waitFor("offer 1 in Оформленные") { UiDriver.hasText("от Т Банк") }
    }

    @Test
    fun crossOpensTheDialogNotInterestedDismissesAndAlreadyHaveCardOrders() {
        loginAsNewUser()
        openOffers()
        UiDriver.clickTag("offers_dismiss") // the first card: Т Банк
        UiDriver.waitFor("the dialog") { UiDriver.hasTag("offers_detail_sheet") }
        assertTrue(UiDriver.hasText("У меня уже есть карта") && UiDriver.hasText("Закрыть"))
        // The not-interested button must both close the sheet and set the offer's flag on the
        // server.
        UiDriver.clickTag("offers_not_interested_button")
        UiDriver.waitFor("offer 1 gone from Актуальное") { !UiDriver.hasText("от Т Банк") }
        assertFalse(UiDriver.hasTag("offers_detail_sheet"))
        assertTrue(serverOffer(1).notNeeded)
        UiDriver.clickTag("offers_tab_not_interested")
        UiDriver.waitFor("offer 1 in Не интересует") { UiDriver.hasText("от Т Банк") }

        // The same card, now in the not-interested tab, opens the same sheet. Its order button
        // moves the offer to the ordered tab and sets the added flag.
        UiDriver.clickTag("offers_dismiss")
        UiDriver.clickTag("offers_order_button")
        UiDriver.waitFor("offer 1 ordered") { !UiDriver.hasText("от Т Банк") }
        assertTrue(serverOffer(1).added)
        UiDriver.clickTag("offers_tab_ordered")
        UiDriver.waitFor("offer 1 in Оформленные") { UiDriver.hasText("от Т Банк") }
    }

    @Test
    fun telegramButtonOpensItsLink() {
        loginAsNewUser()
        openOffers()
        UiDriver.clickTag("offers_telegram_button")
        // Robolectric records activities the app starts. This takes the intent started by the
        // button.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://t.me/@Sample_Rewards_Helper", intent.dataString)
    }

    @Test
    fun offerCardOnCardsAndHistoryOpensTheDetails() {
        loginAsNewUser()
        runBlocking { // history shows its offer card above the purchases
            RetrofitClient.instance.addUserCard(ApiService.AddUserCardRequest("Т Банк", "Black", listOf(CategoryPercentItem("Супермаркеты", 5))))
            RetrofitClient.instance.savePurchase(PurchaseRequest(1, "5411", 1000.0))
        }
        // The same offer card must appear on both tabs and open the same details. The back click
        // returns to each tab before the loop moves on.
        for (tab in listOf("bottom_nav_cards", "bottom_nav_history")) {
            UiDriver.clickTag(tab)
            UiDriver.waitFor("the offer card on $tab") { UiDriver.hasText("от Альфа-Банк") }
            UiDriver.click("от Альфа-Банк")
            UiDriver.waitFor("the details from $tab") { UiDriver.hasTag("offers_detail_screen") && UiDriver.hasText("Альфа-Карта") }
            UiDriver.click("Назад")
        }
    }
}
