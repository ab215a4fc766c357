/*
 * Tests the search screen reached from the main search bar: suggestions, results with distances,
 * the shop sheet, the MCC check sheet, and the choice of a bank app. Cards are added through the
 * app's own cardsRepository, so the sheet picks them as it would real ones. Sheet fields are
 * filled by calling SetText on semantics nodes, and tiles are clicked by calling OnClick on them
 * directly. The bank test fakes one installed bank app with a Robolectric resolve entry and reads
 * each started intent back in order.
 */
package com.example.cashback.search

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.semantics.SemanticsActions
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

/** Issue 6: search, shop details, MCC check and bank choice, from the main screen's search bar. */
class SearchTest : AppTestBase() {

    /**
     * Goes through the app's repository rather than the UI. getOrThrow makes a failed add fail the
     * test at once.
     */
    private fun addCard(bank: String, category: String, percent: Int) = runBlocking {
        app.appContainer.cardsRepository.addCard(bank, "$bank Дебетовая", listOf(CategoryPercentItem(category, percent))).getOrThrow()
    }

    /** Types [query] into the main screen's search bar and sends it with the keyboard's search action. */
    private fun openSearch(query: String) {
        UiDriver.setText("main_search_field", query)
        // Sends the keyboard's search action from the first node that has one, the main search
        // field, which opens the search screen.
        UiDriver.nodes(merged = false).first { it.config.contains(SemanticsActions.OnImeAction) }
            .config[SemanticsActions.OnImeAction].action!!.invoke()
        UiDriver.waitFor("search screen") { UiDriver.hasTag("search_screen") }
    }

    /** Types into the first text field on screen that is not the search bar (fields of the sheets carry no tag). */
    private fun typeInSheet(text: String) {
        // Picks the last node in unmerged tree order that accepts text and is not the search
        // field. The settle lets the new value recompose.
        UiDriver.nodes(merged = false).last { it.config.contains(SemanticsActions.SetText) && it.tag() != "search_field" }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        UiDriver.settle()
    }

    private fun openShop(name: String) {
        openSearch(name)
        // The sheet is counted as open only once its payment-card section shows.
        UiDriver.waitFor("result $name") { UiDriver.hasTag("search_result_card") }
        UiDriver.clickTag("search_result_card")
        UiDriver.waitFor("shop details") { UiDriver.hasText("Карта для оплаты") }
    }

    private fun clickTile(bank: String) {
        // Finds the merged tile node whose texts include the bank and calls its OnClick action
        // directly.
        UiDriver.nodes().first { it.tag() == "bank_select_tile" && bank in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
        UiDriver.settle()
    }

    @Test
    fun suggestionsShowForTextAndChoosingOneSearches() {
        loginAsNewUser()
        // An empty query still opens the search screen. Typing then happens in its own field.
        openSearch("")
        UiDriver.setText("search_field", "Вкус")
        UiDriver.waitFor("suggestions") { UiDriver.hasText("Вкусно — и точка") }
        UiDriver.setText("search_field", "")
        // After the text is cleared, a 600 ms pause must show no suggestion items.
        UiDriver.settle(600)
        assertTrue(!UiDriver.hasTag("search_suggestion_item"))
        UiDriver.setText("search_field", "Вкус")
        UiDriver.waitFor("suggestions") { UiDriver.hasTag("search_suggestion_item") }
        UiDriver.click("ВкусВилл")
        UiDriver.waitFor("results of the suggestion") { UiDriver.hasTag("search_result_card") }
        // Choosing a suggestion runs the search. The suggestion list goes away, along with the
        // other suggested name.
        assertTrue(!UiDriver.hasTag("search_suggestion_item") && !UiDriver.hasText("Вкусно — и точка"))
    }

    @Test
    fun resultsUseTheUsersLocationAndShowDistances() {
        loginAsNewUser()
        // Sets the position the search uses to the coordinates of one supermarket. That shop must
        // then read 0 m, and at least one other must show a nonzero distance in metres.
        AppLocation.update(55.7602, 37.6085)
        openSearch("Супермаркет")
        UiDriver.waitFor("results") { UiDriver.hasText("Пятёрочка") && UiDriver.hasText("ВкусВилл") }
        // The screen's texts are the failure message. The regex must match a whole text, digits
        // followed by the metre unit.
        assertTrue(UiDriver.texts().toString(), UiDriver.hasText("0 м") && UiDriver.texts().any { Regex("\\d+ м").matches(it) && it != "0 м" })
    }

    @Test
    fun shopDetailsShowBestCardAndSaveAPurchase() {
        loginAsNewUser()
        // A card at 7% in the supermarket category must become the sheet's best card at this shop.
        addCard("Альфа-Банк", "Супермаркеты", 7)
        openShop("Пятёрочка")
        UiDriver.waitFor("best card") { UiDriver.hasText("Альфа-Банк") && UiDriver.hasText("7%") }
        typeInSheet("1000")
        UiDriver.clickTag("payment_save_button")
        // The sheet closes on save. The purchase must then appear in the history tab.
        UiDriver.waitFor("saved") { !UiDriver.hasText("Карта для оплаты") }
        UiDriver.clickTag("bottom_nav_history")
        UiDriver.waitFor("purchase in history") { UiDriver.hasTag("history_screen") && UiDriver.hasText("Пятёрочка") }
    }

    @Test
    fun savingAtAnApproximateShopOpensMccSheetThatSavesTheOverride() {
        loginAsNewUser()
        // The café shop is approximate, so saving opens the MCC sheet. There, 5812 replaces its
        // MCC, and the list row shows it.
        addCard("Альфа-Банк", "Фастфуд", 5)
        openShop("Кофемания")
        typeInSheet("500")
        UiDriver.clickTag("payment_save_button")
        UiDriver.waitFor("MCC sheet after the save") { UiDriver.hasText("Проверка MCC") && !UiDriver.hasText("Карта для оплаты") }
        UiDriver.click("Изменить")
        typeInSheet("5812")
        UiDriver.click("Сохранить")
        UiDriver.click("Сохранить")
        UiDriver.waitFor("the new MCC") { !UiDriver.hasText("Проверка MCC") && UiDriver.hasText("Кафе · MCC 5812") }
    }

    @Test
    fun bankChoiceOpensBankAppStoreMirPayAndAddsCard() {
        loginAsNewUser()
        addCard("Альфа-Банк", "Супермаркеты", 5)
        addCard("Сбербанк", "Аптеки", 5)
        // Records one open of the second bank's app. The tiles are then expected with that bank
        // first, ahead of the card added earlier.
        BankOpenCounter.registerOpen(app, "Сбербанк")
        val sber = "ru.sberbankmobile"
        // A launcher entry for this package makes the package manager treat that bank's app as
        // installed. The other bank has none.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(sber),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = sber; name = "$sber.Main" } })
        // Each call removes the next started intent, so the calls below read the intents in the
        // order they were started.
        val started = { shadowOf(app).nextStartedActivity }
        openShop("Пятёрочка")

        UiDriver.clickTag("payment_open_bank_button")
        UiDriver.waitFor("bank tiles") { UiDriver.hasTag("bank_select_tile") }
        val tiles = UiDriver.nodes().filter { it.tag() == "bank_select_tile" }.map { it.texts().first() }
        assertEquals(listOf("Сбербанк", "Альфа-Банк"), tiles)
        clickTile("Сбербанк")
        // An installed app is launched by its package.
        assertEquals(sber, started().`package`)

        UiDriver.clickTag("payment_open_bank_button")
        UiDriver.waitFor("bank tiles") { UiDriver.hasTag("bank_select_tile") }
        clickTile("Альфа-Банк")
        // With no installed app, a store page for the bank's package is opened instead, and the
        // payment-app button does the same.
        assertEquals("market://details?id=ru.alfabank.mobile.android", started().dataString)
        UiDriver.clickTag("payment_mir_pay_button")
        assertEquals("market://details?id=ru.nspk.mirpay", started().dataString)

        UiDriver.clickTag("payment_open_bank_button")
        UiDriver.waitFor("add tile") { UiDriver.hasText("Добавить банк") }
        UiDriver.click("Добавить")
        UiDriver.waitFor("add card sheet") { UiDriver.hasTag("add_card_sheet") }
        UiDriver.setText("add_card_bank_field", "ВТБ")
        UiDriver.setText("add_card_card_field", "ВТБ Дебетовая")
        UiDriver.setText("add_card_category_field", "Аптеки")
        UiDriver.setText("add_card_percent_box", "3")
        // The category has to be added to the card before the save, or the new card would carry
        // none.
        UiDriver.clickTag("add_card_add_category_button")
        UiDriver.clickTag("add_card_save_button")
        UiDriver.waitFor("the new card saved") {
            // Done only once the sheet is gone and the repository returns a card from the new
            // bank.
            !UiDriver.hasTag("add_card_sheet") && runBlocking { app.appContainer.cardsRepository.getUserCards().getOrThrow() }.any { it.bank == "ВТБ" }
        }
    }
}
