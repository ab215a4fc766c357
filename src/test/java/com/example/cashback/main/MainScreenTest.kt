package com.example.cashback.main

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Issue 5: the main screen's jobs, from the app's start against the stubs/ server. */
class MainScreenTest : AppTestBase() {
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Before
    fun freshGeoCache() {
        // GeoCache keeps the SharedPreferences of the first test's application; each test has its own.
        GeoCache::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(GeoCache, null)
    }

    /**
     * Robolectric draws no frames, so a lazy list composes items it gained only on a layout pass: ask for one
     * before each look (the way a frame would), then wait as UiDriver does.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = UiDriver.waitFor(what) {
        fun relayout(v: View) {
            if (v is ViewRootForTest) v.requestLayout()
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { relayout(g.getChildAt(it)) } }
        }
        WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.mapNotNull { g.getRootView(it) } }.forEach(::relayout)
        condition()
    }

    /** Gives Robolectric's location manager a fix until the shop [name] shows. */
    private fun locateAt(lat: Double, lon: Double, name: String) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        waitFor("$name nearby") {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            UiDriver.hasText(name)
        }
    }

    private fun loginNearPyaterochka() {
        shadowOf(app).grantPermissions(*perms)
        loginAsNewUser()
        locateAt(55.7602, 37.6085, "Пятёрочка")
    }

    @Test
    fun nearbyShopsByDistancePullToRefreshAndGeoCacheAcrossStarts() {
        loginNearPyaterochka()
        val order = listOf("Пятёрочка", "Кофемания", "Вкусно — и точка", "М.Видео", "ВкусВилл")
        waitFor("shops by distance") { UiDriver.texts().filter { it in order } == order }
        assertFalse(UiDriver.hasText("Лукойл АЗС")) // 1.4 km: outside the radius

        // pull to refresh takes the new location
        pullDown()
        locateAt(55.7630, 37.5860, "Лукойл АЗС")
        waitFor("only the station near it") { !UiDriver.hasText("Пятёрочка") }

        // a new start without permission and without the in-memory position: GeoCache's shops show
        controller?.pause()?.stop()?.destroy()
        AppDataCache.lastLatitude = null; AppDataCache.lastLongitude = null
        shadowOf(app).denyPermissions(*perms)
        startApp()
        waitFor("cached shops") { UiDriver.hasText("Лукойл АЗС") }
    }

    @Test
    fun withoutPermissionTheFallbackShows() {
        loginAsNewUser()
        waitFor("no shops") { UiDriver.hasText("Ничего не найдено") }
    }

    @Test
    fun categoryChipNarrowsShops() {
        loginNearPyaterochka()
        UiDriver.click("Кафе")
        waitFor("cafés only") { UiDriver.hasText("Кофемания") && !UiDriver.hasText("Пятёрочка") && !UiDriver.hasText("ВкусВилл") }
        UiDriver.click("Кафе")
        waitFor("all again") { UiDriver.hasText("Пятёрочка") }
    }

    @Test
    fun searchBarOpensSearchScreen() {
        loginAsNewUser()
        UiDriver.setText("main_search_field", "Пятёр")
        val field = UiDriver.nodes(merged = false).first { it.config.contains(SemanticsActions.OnImeAction) }
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        waitFor("search results") { UiDriver.hasTag("search_screen") && UiDriver.hasText("Пятёрочка") }
    }

    @Test
    fun bottomNavigationMovesAmongTabs() {
        loginAsNewUser()
        for ((tab, screen) in listOf("bottom_nav_cards" to "cards_screen", "bottom_nav_offers" to "offers_screen",
            "bottom_nav_history" to "history_screen", "bottom_nav_home" to "main_screen")) {
            UiDriver.clickTag(tab)
            waitFor(screen) { UiDriver.hasTag(screen) }
        }
    }

    private fun <T> find(v: View, pick: (View) -> T?): T? = pick(v)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pick) } }

    /** Drags the main list down, as a finger would. */
    private fun pullDown(px: Float = 600f) {
        val view = find(activity.window.decorView) { it.takeIf { v -> v is ViewRootForTest } }!!
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 600f, y, 0))
        send(MotionEvent.ACTION_DOWN, 700f)
        for (i in 1..20) { UiDriver.settle(16); send(MotionEvent.ACTION_MOVE, 700f + px * i / 20) }
        send(MotionEvent.ACTION_UP, 700f + px)
        UiDriver.settle()
    }
}
