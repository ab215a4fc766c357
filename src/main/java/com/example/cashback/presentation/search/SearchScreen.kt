/*
 * Shows search results: a header with a back arrow, a search field with suggestions, and a body
 * that switches between a spinner, an empty-state message and a list of result rows. Typed text
 * reaches SearchViewModel through updateQuery, delayed suggestion loads and executeSearch, and the
 * screen redraws from the view model's state flow. Each row gets the state holders for the chosen
 * result and the payment MCC. A non-null chosen result opens ShopDetailsBottomSheet, and a
 * non-null editing result opens EditMccBottomSheet. Their save callbacks run CheckMccPrecision or
 * OverrideMcc in the screen's coroutine scope.
 */
package com.example.cashback.presentation.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.cashback.data.remote.response.SearchResultResponse
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.SearchBarWithSuggestions
import com.example.cashback.presentation.components.BottomNavigationBar
import com.example.cashback.presentation.shop.EditMccBottomSheet
import com.example.cashback.presentation.shop.ShopDetailsBottomSheet
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.utils.AppLocation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    navController: NavController,
    query: String? = null
) {

    val container = LocalAppContainer.current

    // The factory lambda runs only when the current ViewModelStoreOwner has no SearchViewModel
    // yet, so AppLocation's coordinates are read once at creation and later location changes do
    // not reach an existing view model.
    val viewModel: SearchViewModel = viewModel {
        SearchViewModel(
            searchRepository = container.searchRepository,
            userLat = AppLocation.latitude,
            userLon = AppLocation.longitude
        )
    }

    val state by viewModel.state.collectAsState()

    // The refresh indicator is driven by the same isLoading flag as the body spinner, so both
    // appear together during a refresh.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isLoading,
        onRefresh = { viewModel.refresh() }
    )

    val purchaseRepository = container.purchaseRepository

    // Coroutines launched here are cancelled when SearchScreen leaves composition, which also
    // drops any pending suggestion delay.
    val scope = rememberCoroutineScope()

    // The State objects themselves are passed to SearchResultItem, CheckMccPrecision and
    // OverrideMcc so that code can change them, while the delegated vars below serve local reads
    // and writes; remember keeps them across recompositions only, not across configuration
    // changes.
    val selectedResultState = remember { mutableStateOf<SearchResultResponse?>(null) }
    var selectedResult by selectedResultState
    val editingResultState = remember { mutableStateOf<SearchResultResponse?>(null) }
    var editingResult by editingResultState
    val paymentMccState = remember { mutableStateOf<String?>("") }
    val paymentMcc by paymentMccState

    // Keyed on Unit, this runs once when the screen enters composition and is not rerun if query
    // changes later. updateQuery comes first so the field shows the incoming text; a null or blank
    // query starts no search and leaves the prompt message.
    LaunchedEffect(Unit) {
        if (!query.isNullOrBlank()) {
            viewModel.updateQuery(query)
            viewModel.executeSearch(query)
        }
    }

    // Children of this Box are drawn in order, so the refresh indicator, the bottom bar and the
    // sheets all sit on top of the result list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .pullRefresh(pullRefreshState)
            .testTag("search_screen")
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
            ) {
                Spacer(modifier = Modifier.height(15.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(35.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад",
                        modifier = Modifier.size(24.dp).testTag("search_back_button")
                            .clickable { navController.popBackStack() },
                        tint = TextHeaderWhite
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                    Text(
                        text = "Результаты поиска",
                        color = TextHeaderWhite,
                        textAlign = TextAlign.Start,
                        style = CashbackTypography.headlineLarge.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat
                        )
                    )
                }

                Spacer(modifier = Modifier.height(31.dp))

                // Suggestions load and show only from two characters on: typing "a" updates the
                // query only, "ab" also starts a delayed suggestion load, and the dropdown appears
                // once suggestions arrive.
                SearchBarWithSuggestions(
                    query = state.query,
                    onQueryChange = { newQuery ->
                        viewModel.updateQuery(newQuery)
                        if (newQuery.length >= 2) {
                            scope.launch { searchSuggestions(viewModel, newQuery) }
                        }
                    },
                    suggestions = state.suggestions,
                    isLoading = state.isLoading,
                    onSuggestionClick = { suggestion ->
                        viewModel.updateQuery(suggestion.text)
                        viewModel.executeSearch(suggestion.text)
                    },
                    onSearch = {
                        if (state.query.isNotBlank()) {
                            viewModel.executeSearch(state.query)
                        }
                    },
                    showSuggestions = state.query.length >= 2 && state.suggestions.isNotEmpty(),
                    testTag = "search_field"
                )
                Spacer(modifier = Modifier.height(19.dp))

            }

            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {

                // isLoading is checked first, so while a search or refresh runs the spinner
                // replaces any earlier results instead of showing them.
                when {
                    state.isLoading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = OrangePrimary)
                        }
                    }
                    state.results.isEmpty() -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // The message depends only on the query: a blank query gets the prompt
                            // text, and any other query with no results gets the not-found text.
                            Text(
                                text = if (state.query.isBlank()) "Введите запрос" else "Ничего не найдено",
                                modifier = Modifier.padding(horizontal = 15.dp),
                                color = Color.Gray,
                                textAlign = TextAlign.Center,
                                style = CashbackTypography.bodyLarge
                            )
                        }
                    }
                    else -> {
                        // The bottom navigation bar is drawn over this list, so the navigation-bar
                        // inset and the bottom content padding leave room for the last rows to
                        // scroll above it.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .windowInsetsPadding(
                                    WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)
                                ),
                            contentPadding = PaddingValues(
                                bottom = 76.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(18.dp)
                        ) {
                            // Items are added by count without keys, so rows are identified by
                            // position and a new result list reuses rows by index.
                            items(state.results.size) { index ->
                                SearchResultItem(state.results, paymentMccState, selectedResultState)(this, index)
                            }
                        }
                    }
                }
            }
        }

        PullRefreshIndicator(
            refreshing = state.isLoading,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
            backgroundColor = Color(0xFF383435),
            contentColor = OrangePrimary,
            scale = false
        )

        // Aligned to the bottom of the outer Box rather than placed in the Column, so it overlaps
        // the list instead of shrinking it.
        BottomNavigationBar(
            navController = navController,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
        )

        selectedResult?.let { result ->
            // mcc comes from paymentMcc, the last value any result item reported as
            // activeMccForPayment, not from this result. onSaveSuccess closes the sheet first; the
            // MCC check coroutine keeps its own reference to result.
            ShopDetailsBottomSheet(
                shopId = result.shop_id,
                shopName = result.shop_name,
                mcc = paymentMcc ?: result.mcc,
                category = result.category,
                purchaseRepository = purchaseRepository,
                cardsRepository = container.cardsRepository,
                onDismiss = { selectedResult = null },
                onSaveSuccess = { _, _ ->
                    selectedResult = null
                    // An approximate MCC opens the MCC check sheet for this shop.
                    scope.launch { CheckMccPrecision(purchaseRepository, result, editingResultState).invoke(this) }
                }
            )
        }

        // onSave does not clear editingResult itself; the sheet stays open until something sets
        // the state, which is why editingResultState is handed to OverrideMcc.
        editingResult?.let { result ->
            EditMccBottomSheet(
                currentMcc = result.mcc,
                shopName = result.shop_name,
                cardsRepository = container.cardsRepository,
                onDismiss = { editingResult = null },
                onSave = { finalizedMcc ->
                    scope.launch { OverrideMcc(purchaseRepository, result, finalizedMcc, viewModel, editingResultState).invoke(this) }
                }
            )
        }
    }
}

/**
 * Debounced like [DebouncedSearch]: waits 300 ms, then loads suggestions only if the query still
 * reads [newQuery], so fast typing sends one request, for the last text.
 */
private suspend fun searchSuggestions(viewModel: SearchViewModel, newQuery: String) {
    // Each keystroke launches its own call and none is cancelled: typing "ca" then "caf" within
    // 300 ms wakes the "ca" call while the query reads "caf", so only the "caf" call goes on.
    delay(300L)
    // The query is read from the view model's current state value after the delay, not from the
    // composition, so it sees keystrokes made during the wait; search() is called with no
    // argument.
    if (viewModel.state.value.query == newQuery) viewModel.search()
}
