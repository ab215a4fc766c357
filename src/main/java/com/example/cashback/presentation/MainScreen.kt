/*
 * Renders the home screen. It first waits for the stored user id, then builds a MainViewModel
 * keyed by that id, asks for location permission and feeds the location into the model. It shows
 * the period cashback summary, period chips, category chips and nearby shops in one lazy list with
 * pull to refresh. Four remembered holders link shop rows to two bottom sheets: a shop chosen for
 * payment opens the details sheet, and a successful save passes the shop and the MCC-check holder
 * on to checkMccPrecision. The top-level lambdas are reusable slot contents for the list.
 */
package com.example.cashback.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite
import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.cashback.data.model.NearbyShop
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.components.BottomNavigationBar
import com.example.cashback.presentation.main.viewmodel.MainViewModel
import com.example.cashback.presentation.shop.EditMccBottomSheet
import com.example.cashback.presentation.shop.ShopDetailsBottomSheet
import com.example.cashback.ui.TestTags
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextSecondaryGrey
import com.example.cashback.utils.Period
import com.example.cashback.utils.hasLocationPermission
import com.example.cashback.utils.resolveUserLocation
import java.util.Locale
import kotlinx.coroutines.launch

// Заголовок — sticky item в LazyColumn
internal val stickyHeaderContent: @Composable LazyItemScope.(Int) -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppBackgroundDark)
            .padding(top = 20.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Centred across the full width. The surrounding box is filled with the screen background,
        // so rows that scroll under the pinned header stay hidden.
        Text(
            text = "Магазины рядом",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("main_nearby_header"),
            color = TextHeaderWhite,
            textAlign = TextAlign.Center,
            style = CashbackTypography.headlineLarge
        )
    }
}

// Скелетон магазина — элемент LazyColumn
internal val skeletonItemContent: @Composable LazyItemScope.(Int) -> Unit = {
    NearbyShopSkeleton(
        modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 15.dp)
    )
}

// Иконка закрытия
internal val closeIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = AppBackgroundDark
    )
}

// Ничего не найдено
internal val noResultsContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Ничего не найдено",
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
        color = Color.Gray,
        style = CashbackTypography.bodyMedium.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = Montserrat,
        ),
    )
}

/**
 * Определяет местоположение и передаёт его во view model; если его узнать не удалось,
 * view model узнаёт, что местоположение недоступно (остаются сохранённые в GeoCache магазины).
 */
internal suspend fun applyLocationOrFallback(context: Context, viewModel: MainViewModel) {
    // The result is either a pair or null. The pair's first and second values go to updateLocation
    // in that order, and a null result calls onLocationUnavailable instead.
    val location = resolveUserLocation(context)
    if (location != null) {
        viewModel.updateLocation(location.first, location.second)
    } else {
        viewModel.onLocationUnavailable()
    }
}

/**
 * Locale.US fixes a comma for grouping and a dot for decimals, whatever the device locale is. The
 * commas are then replaced with spaces, so 1234567.891 becomes "1,234,567.89" and then "1 234
 * 567.89 ₽".
 */
private fun formatMoney(value: Double): String =
    String.format(Locale.US, "%,.2f", value).replace(",", " ") + " ₽"

/**
 * Главный экран: кэшбэк за выбранный период, магазины рядом с фильтром по категории,
 * лист MCC по нажатию на название магазина и после покупки, поиск и нижняя навигация.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(navController: NavController) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // This scope is tied to the composition, so coroutines launched from the callbacks below are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The view model needs the user id, so nothing but the background shows until it is known.
    val userId = remember { mutableStateOf<Int?>(null) }
    val isReady = remember { mutableStateOf(false) }
    // Runs once per entry into composition. It keeps collecting the stored user id, handing both
    // holders to UserIdCollector, until the screen leaves composition or the flow ends.
    LaunchedEffect(Unit) {
        container.tokenManager.userId.collect(UserIdCollector(userId, isReady))
    }
    val id = userId.value
    // Until both checks pass, only a bare background box carrying the screen's test tag is
    // emitted. The return skips every later remember and effect, so they are first created on the
    // composition where the id is known.
    if (!isReady.value || id == null) {
        Box(modifier = Modifier.fillMaxSize().background(AppBackgroundDark).testTag(TestTags.MAIN_SCREEN))
        return
    }

    // The key gives each user id its own view model in the store; for example, id 7 uses "main_7".
    // The factory lambda runs only when no model exists yet for that key.
    val viewModel: MainViewModel = viewModel(key = "main_$id") {
        MainViewModel(container.purchaseRepository, id)
    }
    val state by viewModel.state.collectAsState()

    // All four holders are passed to ShopItemContent, and the sheets further down read and clear
    // them. Because they use plain remember, they are lost when the activity is recreated.
    val longPressedShop = remember { mutableStateOf<NearbyShop?>(null) }
    val activeMccForPayment = remember { mutableStateOf<String?>(null) }
    val selectedShopForPayment = remember { mutableStateOf<NearbyShop?>(null) }
    val shopForMccCheck = remember { mutableStateOf<NearbyShop?>(null) }
    var searchQuery by remember { mutableStateOf("") }

    // Location counts as granted if any requested permission was granted, so coarse alone gives
    // true. The result is handled on the composition scope by applyLocationIfGranted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        scope.launch { applyLocationIfGranted(result.values.any { it }, viewModel, context) }
    }
    // Keyed on the view model, so it runs again when a different user's model is created. If
    // permission is already granted, the location is resolved directly; otherwise the request is
    // launched and its answer arrives through the launcher callback above.
    LaunchedEffect(viewModel) {
        if (hasLocationPermission(context)) {
            applyLocationOrFallback(context, viewModel)
        } else {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }

    // The spinner follows state.isLoading. A pull starts refreshWithLocation, which receives the
    // context, so it can resolve the location again as part of the refresh.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isLoading,
        onRefresh = { scope.launch { refreshWithLocation(context, viewModel) } }
    )

    // Children are stacked in order: list, refresh indicator, bottom bar, then sheets. Each later
    // child is drawn over the earlier ones, and the pull gesture is read across the whole box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .pullRefresh(pullRefreshState)
            .testTag(TestTags.MAIN_SCREEN)
    ) {
        // The bottom content padding lets the last rows scroll clear of the navigation bar, which
        // is aligned over the list.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .testTag(TestTags.MAIN_LAZY_LIST),
            contentPadding = PaddingValues(bottom = 76.dp)
        ) {
            // This block scrolls away, while the header that follows stays pinned.
            item {
                Column(modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 15.dp)) {
                    // Suggestions are turned off here: the list is empty, it never loads and it is
                    // hidden. On search, it goes to the plain "search" route for a blank query, or
                    // adds the query URL-encoded, so "a b" becomes "search?query=a%20b".
                    SearchBarWithSuggestions(
                        query = searchQuery,
                        onQueryChange = { searchQuery = it },
                        suggestions = emptyList(),
                        isLoading = false,
                        onSuggestionClick = { },
                        onSearch = {
                            navController.navigate(
                                if (searchQuery.isBlank()) "search" else "search?query=${Uri.encode(searchQuery)}"
                            )
                        },
                        showSuggestions = false,
                        testTag = TestTags.MAIN_SEARCH_FIELD
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "Кэшбэк ${state.periodLabel}",
                        color = TextSecondaryGrey,
                        style = CashbackTypography.bodyMedium.copy(fontFamily = Montserrat)
                    )
                    Text(
                        text = formatMoney(state.periodCashback),
                        color = TextHeaderWhite,
                        style = CashbackTypography.headlineLarge.copy(
                            fontSize = 32.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat
                        )
                    )
                    // With Locale.US, a value of 3.456 prints as "3.5%" with a dot.
                    Text(
                        text = String.format(Locale.US, "%.1f%%", state.periodPercent),
                        color = TextSecondaryGrey,
                        style = CashbackTypography.bodyMedium.copy(fontFamily = Montserrat)
                    )
                    Text(
                        text = "Всего кэшбэка: ${formatMoney(state.totalCashback)}",
                        modifier = Modifier.testTag(TestTags.MAIN_TOTAL_CASHBACK),
                        color = TextSecondaryGrey,
                        style = CashbackTypography.bodyMedium.copy(fontFamily = Montserrat)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Exactly one chip is marked selected, the one equal to state.selectedPeriod.
                    // Tapping a chip only calls setPeriod; the label and the totals above change
                    // when the model publishes new state.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(
                            Triple(Period.DAY, "День", TestTags.MAIN_PERIOD_DAY),
                            Triple(Period.WEEK, "Неделя", TestTags.MAIN_PERIOD_WEEK),
                            Triple(Period.MONTH, "Месяц", TestTags.MAIN_PERIOD_MONTH),
                            Triple(Period.YEAR, "Год", TestTags.MAIN_PERIOD_YEAR)
                        ).forEach { (period, label, tag) ->
                            FilterChip(
                                selected = state.selectedPeriod == period,
                                onClick = { viewModel.setPeriod(period) },
                                label = { Text(label, fontFamily = Montserrat) },
                                modifier = Modifier.testTag(tag),
                                colors = FilterChipDefaults.filterChipColors(
                                    labelColor = TextHeaderWhite,
                                    selectedContainerColor = OrangePrimary,
                                    selectedLabelColor = AppBackgroundDark
                                )
                            )
                        }
                    }
                }
            }

            // stickyHeaderContent ignores the index it receives.
            stickyHeader(content = stickyHeaderContent)

            // The row is left out entirely when there are no categories, so no empty strip takes
            // up space. The horizontal scroll keeps a long list of chips on one line.
            if (state.nearbyCategories.isNotEmpty()) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 15.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Every chip shares one test tag, so tests address them as a group. Only
                        // the selected chip shows the close icon.
                        state.nearbyCategories.forEach { category ->
                            val selected = state.categoryFilter == category
                            // A second tap on the chosen category clears the filter.
                            FilterChip(
                                selected = selected,
                                onClick = { viewModel.setCategoryFilter(if (selected) null else category) },
                                label = { Text(category, fontFamily = Montserrat) },
                                modifier = Modifier.testTag(TestTags.MAIN_CATEGORY_CHIP),
                                trailingIcon = if (selected) closeIconContent else null,
                                colors = FilterChipDefaults.filterChipColors(
                                    labelColor = TextHeaderWhite,
                                    selectedContainerColor = OrangePrimary,
                                    selectedLabelColor = AppBackgroundDark
                                )
                            )
                        }
                    }
                }
            }

            val shops = state.visibleNearbyShops
            // Order matters: loading is checked first, so an empty list while loading shows three
            // skeleton rows instead of "Ничего не найдено". The last branch keys rows by shop id,
            // and LazyColumn requires those keys to be unique within the list.
            when {
                shops.isEmpty() && state.isShopsLoading -> items(3, itemContent = skeletonItemContent)
                shops.isEmpty() -> item { Column(content = noResultsContent) }
                else -> items(
                    count = shops.size,
                    key = ItemKeyLookup({ it.id }, shops),
                    contentType = ItemContentTypeLookup(NullContentType, shops)
                ) { index ->
                    ShopItemContent(
                        items = shops,
                        index = index,
                        longPressedShop = longPressedShop,
                        activeMccForPayment = activeMccForPayment,
                        selectedShopForPayment = selectedShopForPayment,
                        shopForMccCheck = shopForMccCheck
                    )
                }
            }
        }

        // Scaling is off, so the indicator keeps its full size while being pulled. Its status bar
        // padding places it below the status bar, in line with the list.
        PullRefreshIndicator(
            refreshing = state.isLoading,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
            backgroundColor = Color(0xFF383435),
            contentColor = OrangePrimary,
            scale = false
        )

        // Drawn after the list, so it sits on top of the last rows.
        BottomNavigationBar(
            navController = navController,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
        )

        // Shown while a shop is held for payment. Its MCC is the active MCC if one is set, or else
        // the shop's own. Closing clears both holders. Saving also clears them, refreshes the
        // model and then launches checkMccPrecision with the shop and the MCC-check holder.
        selectedShopForPayment.value?.let { shop ->
            ShopDetailsBottomSheet(
                shopId = shop.id,
                shopName = shop.name,
                mcc = activeMccForPayment.value ?: shop.mcc,
                category = shop.category,
                purchaseRepository = container.purchaseRepository,
                cardsRepository = container.cardsRepository,
                onDismiss = {
                    selectedShopForPayment.value = null
                    activeMccForPayment.value = null
                },
                onSaveSuccess = { _, _ ->
                    selectedShopForPayment.value = null
                    activeMccForPayment.value = null
                    viewModel.refresh()
                    scope.launch { checkMccPrecision(viewModel, shop, shopForMccCheck) }
                }
            )
        }

        // Shown while a shop is held for an MCC check, starting from that shop's MCC. Closing
        // clears the holder. Saving does not clear it here; the chosen MCC and the holder are both
        // passed to overrideMccAndRefresh.
        shopForMccCheck.value?.let { shop ->
            EditMccBottomSheet(
                currentMcc = shop.mcc,
                shopName = shop.name,
                cardsRepository = container.cardsRepository,
                onDismiss = { shopForMccCheck.value = null },
                onSave = { finalizedMcc ->
                    scope.launch { overrideMccAndRefresh(finalizedMcc, shop, viewModel, shopForMccCheck) }
                }
            )
        }
    }
}
