/*
 * Drives the main screen through Robolectric and Compose semantics, from login against the stub
 * server: period figures, shops near a simulated location, category chips, purchases saved from
 * the shop sheet, the MCC check sheet, search and the bottom tabs. Data for the figures is seeded
 * straight through RetrofitClient, and location fixes go to Robolectric's location manager.
 * locateAt, buyAt and pullDown are the shared steps. pullDown finds the Compose root view and
 * feeds it raw touch events to trigger pull to refresh. GeoCache is reset before each test so
 * cached shops come only from that test's own run.
 */
package com.example.cashback.main

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.data.cache.AppDataCache
import com.example.cashback.data.local.GeoCache
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.ApiService
import com.example.cashback.data.remote.RetrofitClient
import com.example.cashback.data.remote.request.PurchaseRequest
import com.example.cashback.presentation.main.viewmodel.MainViewModel
import com.example.cashback.utils.DateUtils
import com.example.cashback.utils.Period
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Issue 5: the main screen's jobs, from the app's start against the stubs/ server. */
class MainScreenTest : AppTestBase() {
    /**
     * Both location permissions are granted together in loginNearPyaterochka and denied together
     * before the restart in the geo cache test.
     */
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Runs before every test. Nulling the private field through reflection is the only handle the
     * test has on GeoCache's stored preferences.
     */
    @Before
    fun freshGeoCache() {
        // GeoCache keeps the SharedPreferences of the first test's application; each test has its own.
        GeoCache::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(GeoCache, null)
    }

    /** Gives Robolectric's location manager a fix (also its last known location) until the shop [name] shows. */
    private fun locateAt(lat: Double, lon: Double, name: String) {
        // Robolectric's shadow of the app's LocationManager, which lets the test inject fixes the
        // app's location request receives.
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Each call sends a new fix and then checks the screen, so every poll of waitFor re-sends
        // the position until the shop appears.
        val located = {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each fix is stamped with the current wall clock and elapsed-realtime clock at
                // the moment it is sent, with 5 m accuracy.
                latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            UiDriver.hasText(name)
        }
        // The app's request for a fix may time out before the test sends one (seen at times when many tests share
        // the JVM): a pull to refresh asks again, as a user would, and finds at least the last known location.
        if (runCatching { UiDriver.waitFor("$name nearby", 5_000, located) }.isFailure) {
            pullDown()
            UiDriver.waitFor("$name nearby", condition = located)
        }
    }

    private fun loginNearPyaterochka() {
        // Permissions are granted before login, so the main screen already holds them when it
        // first asks for a location.
        shadowOf(app).grantPermissions(*perms)
        loginAsNewUser()
        // The order and radius checks in the tests below are measured from this position.
        locateAt(55.7602, 37.6085, "Пятёрочка")
    }

    @Test
    fun periodChipsShowCashbackAndPercent() {
        loginAsNewUser()
        runBlocking {
            // The card and purchase go straight to the server, outside the UI. The supermarket
            // category at 5% and a 1000.0 purchase with MCC 5411 give 1000 × 5% = 50.00 ₽ in every
            // period checked below.
            RetrofitClient.instance.addUserCard(ApiService.AddUserCardRequest("Т Банк", "Black", listOf(CategoryPercentItem("Супермаркеты", 5))))
            RetrofitClient.instance.savePurchase(PurchaseRequest(1, "5411", 1000.0))
        }
        for ((chip, label) in listOf("День" to "за сегодня", "Неделя" to "за эту неделю", "Год" to "за этот год", "Месяц" to "за этот месяц")) {
            UiDriver.click(chip)
            // Each chip must show its own label together with the same 50.00 ₽ and 5.0%, because
            // the single purchase falls in every one of these periods.
            UiDriver.waitFor("$chip stats") {
                UiDriver.hasText("Кэшбэк $label") && UiDriver.hasText("50.00 ₽") && UiDriver.hasText("5.0%")
            }
        }
    }

    @Test
    fun periodChangedDuringALoadLeavesNoErrorOfTheCancelledOne() {
        val user = loginAsNewUser()
        // A ViewModel built outside the screen, so the test can switch periods back to back
        // without any UI in between.
        val vm = MainViewModel(app.appContainer.purchaseRepository, user.id)
        vm.setPeriod(Period.DAY)
        vm.setPeriod(Period.WEEK) // cancels the day's load, still running
        // The wait ends once the week's label is set. The error must then still be null, meaning
        // the cancelled day load left no error in the state.
        UiDriver.waitFor("the week's figures") { vm.state.value.periodLabel == DateUtils.formatPeriod(Period.WEEK) }
        assertEquals(null, vm.state.value.error)
    }

    @Test
    fun nearbyShopsByDistancePullToRefreshAndGeoCacheAcrossStarts() {
        loginNearPyaterochka()
        val order = listOf("Пятёрочка", "Кофемания", "Вкусно — и точка", "М.Видео", "ВкусВилл")
        // Texts are filtered down to the five names, so other texts on screen don't matter. The
        // names must appear exactly in this nearest-first order.
        UiDriver.waitFor("shops by distance") { UiDriver.texts().filter { it in order } == order }
        assertFalse(UiDriver.hasText("Лукойл АЗС")) // 1.4 km: outside the radius

        // pull to refresh takes the new location
        pullDown()
        // After the pull, a second position is sent. The filling station becomes the shop that
        // must appear, and the supermarket must drop out of the list.
        locateAt(55.7630, 37.5860, "Лукойл АЗС")
        UiDriver.waitFor("only the station near it") { !UiDriver.hasText("Пятёрочка") }

        // a new start without permission and without the in-memory position: GeoCache's shops show
        controller?.pause()?.stop()?.destroy()
        // Clearing the in-memory position and denying permission leave GeoCache's saved shops as
        // the only source for the list after restart.
        AppDataCache.lastLatitude = null; AppDataCache.lastLongitude = null
        shadowOf(app).denyPermissions(*perms)
        startApp()
        // The station comes from the last refresh before shutdown, which shows the cache held the
        // latest list.
        UiDriver.waitFor("cached shops") { UiDriver.hasText("Лукойл АЗС") }
    }

    @Test
    fun withoutPermissionTheFallbackShows() {
        loginAsNewUser()
        // No permission is granted in this test, so no fix arrives and the empty-result text is
        // expected.
        UiDriver.waitFor("no shops") { UiDriver.hasText("Ничего не найдено") }
    }

    @Test
    fun categoryChipNarrowsShops() {
        loginNearPyaterochka()
        // The chip toggles: the first click keeps only cafés, and the second click on the same
        // chip brings the full list back.
        UiDriver.click("Кафе")
        UiDriver.waitFor("cafés only") { UiDriver.hasText("Кофемания") && !UiDriver.hasText("Пятёрочка") && !UiDriver.hasText("ВкусВилл") }
        UiDriver.click("Кафе")
        UiDriver.waitFor("all again") { UiDriver.hasText("Пятёрочка") }
    }

    /** Opens the shop sheet through the card's category line, types [amount] and saves. */
    private fun buyAt(categoryLine: String, amount: String) {
        UiDriver.click(categoryLine)
        UiDriver.waitFor("the shop sheet") { UiDriver.hasTag("payment_save_button") }
        // Sets the text through the last editable node of the unmerged tree, the amount field in
        // the sheet, by calling its SetText action directly. The settle then lets the change
        // recompose before the save.
        UiDriver.nodes(merged = false).last { it.config.contains(SemanticsActions.SetText) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(amount))
        UiDriver.settle()
        UiDriver.clickTag("payment_save_button")
    }

    @Test
    fun purchaseSavedOnMainShowsInFiguresAndAnApproximateShopOpensMccSheet() {
        loginNearPyaterochka()
        runBlocking {
            RetrofitClient.instance.addUserCard(ApiService.AddUserCardRequest("Т Банк", "Black",
                listOf(CategoryPercentItem("Супермаркеты", 5), CategoryPercentItem("Все покупки", 1))))
        }
        // Checked before the purchase, so the later 100.00 ₽ total can only come from the purchase
        // saved here.
        UiDriver.waitFor("no cashback yet") { UiDriver.hasText("Всего кэшбэка: 0.00 ₽") }
        // 2000 at the card's 5% supermarket rate gives 2000 × 5% = 100.00 ₽. Both the row figure
        // and the month's total must show it.
        buyAt("Супермаркет · MCC 5411", "2000")
        UiDriver.waitFor("the month's figures") {
            !UiDriver.hasTag("payment_save_button") && UiDriver.hasText("100.00 ₽") && UiDriver.hasText("Всего кэшбэка: 100.00 ₽")
        }
        // The exact MCC's check answers on an IO thread: give it time, and nothing opens
        val checked = System.currentTimeMillis() + 1_500
        UiDriver.waitFor("the exact MCC's check") { System.currentTimeMillis() > checked }
        assertFalse(UiDriver.hasText("Проверка MCC"))
        // The café shop differs from the supermarket: after this save the MCC check sheet must
        // open, and the payment sheet must close.
        buyAt("Кафе · MCC 5814", "500")
        UiDriver.waitFor("the MCC sheet after the save") { UiDriver.hasText("Проверка MCC") && !UiDriver.hasTag("payment_save_button") }
    }

    @Test
    fun titleOpensMccSheetAndOverrideRefreshesList() {
        loginNearPyaterochka()
        UiDriver.click("Кофемания")
        UiDriver.waitFor("the MCC sheet") { UiDriver.hasText("Проверка MCC") }
        UiDriver.click("Изменить")
        // Picks the editable node that currently shows 5814, the MCC field opened by the change
        // button, and replaces its value with 5812.
        UiDriver.nodes(merged = false).first { it.config.contains(SemanticsActions.SetText) && "5814" in UiDriver.run { it.texts() } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("5812"))
        UiDriver.settle()
        UiDriver.click("Сохранить") // leaves the field
        UiDriver.click("Сохранить") // the sheet's button
        UiDriver.waitFor("the new MCC in the list") { UiDriver.hasText("Кафе · MCC 5812") && !UiDriver.hasText("Проверка MCC") }
        // The stub server must now report the MCC of place 5 as exact, not approximate, after the
        // override.
        assertEquals(false, runBlocking { RetrofitClient.instance.getMccPrecision(5) }.is_approximate_mcc)
    }

    @Test
    fun shopOpensItsDetailsSheet() {
        loginNearPyaterochka()
        UiDriver.click("Супермаркет · MCC 5411")
        // With no card added, the sheet shows the payment-card section with the message that there
        // is no card for this category.
        UiDriver.waitFor("the shop sheet") { UiDriver.hasText("Карта для оплаты") && UiDriver.hasText("У вас нет карт для этой категории кэшбэка, оплатите любой") }
    }

    @Test
    fun searchBarOpensSearchScreen() {
        loginAsNewUser()
        UiDriver.setText("main_search_field", "Пятёр")
        // Sends the keyboard's search action through the first node that offers OnImeAction, the
        // main search field that was just filled.
        val field = UiDriver.nodes(merged = false).first { it.config.contains(SemanticsActions.OnImeAction) }
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        UiDriver.waitFor("search results") { UiDriver.hasTag("search_screen") && UiDriver.hasText("Пятёрочка") }
    }

    @Test
    fun bottomNavigationMovesAmongTabs() {
        loginAsNewUser()
        // The home tab comes last, so the loop also checks the way back to the main screen.
        for ((tab, screen) in listOf("bottom_nav_cards" to "cards_screen", "bottom_nav_offers" to "offers_screen",
            "bottom_nav_history" to "history_screen", "bottom_nav_home" to "main_screen")) {
            UiDriver.clickTag(tab)
            UiDriver.waitFor(screen) { UiDriver.hasTag(screen) }
        }
    }

    /**
     * Depth-first search: pick is tried on the view itself, then on each child in order, and the
     * first non-null answer wins.
     */
    private fun <T> find(v: View, pick: (View) -> T?): T? = pick(v)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pick) } }

    /** Drags the main list down, as a finger would. */
    private fun pullDown(px: Float = 600f) {
        // The view implementing ViewRootForTest is the Compose host view. Touches sent to it reach
        // the Compose pointer input.
        val view = find(activity.window.decorView) { it.takeIf { v -> v is ViewRootForTest } }!!
        // Every event of the gesture shares this down time, so they count as one gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 600f, y, 0))
        send(MotionEvent.ACTION_DOWN, 700f)
        // The default 600 px drag goes from y 700 to 1300 in 20 steps of 30 px, with 16 ms of
        // settling between steps, roughly one frame each.
        for (i in 1..20) { UiDriver.settle(16); send(MotionEvent.ACTION_MOVE, 700f + px * i / 20) }
        send(MotionEvent.ACTION_UP, 700f + px)
        UiDriver.settle()
    }
}
