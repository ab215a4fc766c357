package com.example.cashback.search

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import com.example.cashback.AppTestBase
import com.example.cashback.UiDriver
import com.example.cashback.UiDriver.tag
import com.example.cashback.UiDriver.texts
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.presentation.shop.BankOpenCounter
import com.example.cashback.utils.AppLocation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 6: suggestions and results, from the main screen's search bar. */
class SearchTest : AppTestBase() {

    /** Types [query] into the main screen's search bar and sends it with the keyboard's search action. */
    private fun openSearch(query: String) {
        UiDriver.setText("main_search_field", query)
        UiDriver.nodes(merged = false).first { it.config.contains(SemanticsActions.OnImeAction) }
            .config[SemanticsActions.OnImeAction].action!!.invoke()
        UiDriver.waitFor("search screen") { UiDriver.hasTag("search_screen") }
    }

    @Test
    fun suggestionsShowForTextAndChoosingOneSearches() {
        loginAsNewUser()
        openSearch("")
        UiDriver.setText("search_field", "Вкус")
        UiDriver.waitFor("suggestions") { UiDriver.hasText("Вкусно — и точка") }
        UiDriver.setText("search_field", "")
        UiDriver.settle(600)
        assertTrue(!UiDriver.hasTag("search_suggestion_item"))
        UiDriver.setText("search_field", "Вкус")
        UiDriver.waitFor("suggestions") { UiDriver.hasTag("search_suggestion_item") }
        UiDriver.click("ВкусВилл")
        UiDriver.waitFor("results of the suggestion") { UiDriver.hasTag("search_result_card") }
        assertTrue(!UiDriver.hasTag("search_suggestion_item") && !UiDriver.hasText("Вкусно — и точка"))
    }

    @Test
    fun resultsUseTheUsersLocationAndShowDistances() {
        loginAsNewUser()
        AppLocation.update(55.7602, 37.6085)
        openSearch("Супермаркет")
        UiDriver.waitFor("results") { UiDriver.hasText("Пятёрочка") && UiDriver.hasText("ВкусВилл") }
        assertTrue(UiDriver.texts().toString(), UiDriver.hasText("0 м") && UiDriver.texts().any { Regex("\\d+ м").matches(it) && it != "0 м" })
    }
}
