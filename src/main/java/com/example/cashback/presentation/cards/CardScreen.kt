/*
 * Renders the cards tab: a scrollable list of the user's grouped bank cards below a header with
 * one featured offer, plus pull-to-refresh, an add button, the bottom navigation bar and bottom
 * sheets for adding and editing a card. CardsScreen gets three view models built from the app
 * container, collects their state flows and hands callbacks down to the children. The cards state
 * decides whether the list slot shows the spinner, the error text or the cards. Which sheet is
 * open is kept in two remembered local state holders: the button and card taps set them, and each
 * sheet's dismiss or save-completion callback clears them. UserBankCardItem draws one card with
 * its logo, name and category chips.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.cashback.R
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.OfferCard
import com.example.cashback.presentation.components.BottomNavigationBar
import com.example.cashback.presentation.offers.OffersViewModel
import com.example.cashback.presentation.shop.getBankLogoRes
import com.example.cashback.ui.testColor
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CardsScreen(navController: NavController) {
    val container = LocalAppContainer.current
    // Each viewModel call with a factory lambda is scoped to the current ViewModelStoreOwner, so
    // the lambda runs only when no instance of that class exists yet, and recompositions reuse the
    // same view model.
    val cardsViewModel: CardsViewModel = viewModel {
        CardsViewModel(container.cardsRepository)
    }
    val addCardViewModel: AddCardViewModel = viewModel {
        AddCardViewModel(container.purchaseRepository)
    }
    // The add-card state is collected even while no sheet is open, because its bankCatalog is also
    // what the edit sheet below receives.
    val addCardUI = addCardViewModel.uiState.collectAsState()
    val offersViewModel: OffersViewModel = viewModel {
        OffersViewModel(container.offersRepository)
    }

    val offersState = offersViewModel.state.collectAsState()
    // The featured offer is the first offer whose bank name contains "альфа", ignoring case, so a
    // name written in capitals still matches. Otherwise the first offer is used. With an empty
    // list the result is null and the header shows no offer card.
    val firstOffer = offersState.value.offers.find {
        it.bankName.contains("альфа", ignoreCase = true)
    } ?: offersState.value.offers.firstOrNull()

    val state = cardsViewModel.state.collectAsState()
    // One flag drives both the pull indicator and the spinner branch below, so during a refresh
    // the card list is replaced by the spinner.
    val isRefreshing = state.value.isLoading
    // A pull gesture calls refresh() on the cards view model. The indicator stays visible for as
    // long as isLoading in the collected state is true.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { cardsViewModel.refresh() }
    )
    // Both holders use remember rather than rememberSaveable, so an open sheet survives
    // recomposition but not a configuration change.
    val showAddCard = remember { mutableStateOf(false) }
    // A non-null value means the edit sheet is open for that card.
    val editCard = remember { mutableStateOf<GroupedUserCard?>(null) }

    // Children are drawn in order: the list first, then the indicator, the button, the navigation
    // bar and the sheets on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .pullRefresh(pullRefreshState)
            .testTag("cards_screen"),
    ) {
        // Контент (отступ под bottom bar)
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(bottom = 64.dp)
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                .testTag("cards_lazy_list"),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The header is a list item, so it scrolls away together with the cards rather than
            // staying pinned.
            item {
                // --- Заголовок ---
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp)) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Мои Карты",
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("cards_title")
                            .testColor(TextHeaderWhite),
                        color = TextHeaderWhite,
                        textAlign = TextAlign.Start,
                        style = CashbackTypography.headlineLarge.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat
                        )
                    )
                    Spacer(modifier = Modifier.height(25.dp))

                    firstOffer?.let { offer ->
                        OfferCard(offer = offer) {
                            // openOffer is called before navigating. The route embeds the id, so
                            // offer id 7 leads to "offer/7".
                            offersViewModel.openOffer(offer.id)
                            navController.navigate("offer/${offer.id}")
                        }
                    }
                }
            }

            // Copying error into a local val lets the compiler smart-cast it to non-null inside
            // the error branch, which it cannot do through the State getter.
            val error = state.value.error
            // Branch order matters: loading wins over error, so an old error stays hidden during a
            // reload. The list shows only when there is neither. An empty list leaves only the
            // header.
            when {
                state.value.isLoading -> {
                    item {
                        LoadingIndicator()
                    }
                }
                error != null -> item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = error,
                            modifier = Modifier.padding(16.dp),
                            color = Color.Red
                        )
                    }
                }
                else -> {
                    val groupedCards = state.value.groupedCards
                    // Tapping a card stores it in editCard, which opens the edit sheet on the next
                    // recomposition.
                    items(groupedCards) { card ->
                        UserBankCardItem(card = card) {
                            editCard.value = card
                        }
                    }
                }
            }
        }

        // Placed after the list in the Box, so it draws over the list at the top centre below the
        // status bar. With scale = false its size stays fixed while it is pulled.
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = pullRefreshState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding(),
            backgroundColor = Color(0xFF383435),
            contentColor = OrangePrimary,
            scale = false
        )

        // The button only sets the flag. Its 71dp bottom padding keeps it clear of the navigation
        // bar, for which the list reserves 64dp.
        FloatingActionButton(
            onClick = { showAddCard.value = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 15.dp, bottom = 71.dp)
                .size(56.dp)
                .testTag("cards_add_fab")
                .testColor(Color(0xFF383435)),
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF383435),
            contentColor = TextHeaderWhite
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_add),
                contentDescription = "Добавить карту",
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified
            )
        }

        // Aligned to the bottom of the Box, over the 64dp the list leaves free.
        BottomNavigationBar(
            navController = navController,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
        )

        // The sheet closes either on dismiss or when addNewCard invokes its completion lambda. If
        // that lambda is never called, the sheet stays open.
        if (showAddCard.value) {
            AddCardBottomSheet(
                viewModel = addCardViewModel,
                onDismiss = { showAddCard.value = false },
                onSave = { bank, cardName, categories ->
                    cardsViewModel.addNewCard(
                        bank = bank,
                        cardName = cardName,
                        categories = categories
                    ) {
                        showAddCard.value = false
                    }
                }
            )
        }

        if (editCard.value != null) {
            // The edit sheet works on cardsViewModel directly, and its dismiss resets editCard to
            // null to close it.
            EditCardBottomSheet(
                card = editCard.value!!,
                bankCatalog = addCardUI.value.bankCatalog,
                viewModel = cardsViewModel,
                onDismiss = { editCard.value = null },
            )
        }
    }
}

/**
 * Draws one grouped card as a bordered dark card. A shadow layer sits behind it, a row holds the
 * bank logo and the card name, and a wrapping row of rounded chips holds one chip per category.
 * The whole card is clickable and calls onClick, which CardsScreen uses to open the edit sheet.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UserBankCardItem(
    card: GroupedUserCard,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
    ) {
        // Same size as the card through matchParentSize and shifted 4dp down. Because it is drawn
        // first, the card covers most of it and only the shadow peeks out below.
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = 4.dp)
                .shadow(
                    elevation = 4.dp,
                    shape = RoundedCornerShape(10.dp),
                    ambientColor = Color.Black.copy(alpha = 0.25f),
                    spotColor = Color.Black.copy(alpha = 0.25f)
                )
        )

        // clickable sits on the card modifier, so a tap anywhere on the card, chips included,
        // triggers onClick.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .clickable { onClick() }
                .testTag("cards_item")
                .testColor(AppBackgroundDark),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = AppBackgroundDark),
            border = BorderStroke(2.dp, Color(0xFF383435))
        ) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(modifier = Modifier
                        .width(142.dp)
                        .height(56.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // getBankLogoRes turns the bank name into a drawable id. tint =
                        // Color.Unspecified keeps the logo's own colours instead of the content
                        // colour.
                        Icon(
                            painter = painterResource(id = getBankLogoRes(card.bankName)),
                            contentDescription = "Логотип Банка",
                            modifier = Modifier
                                .width(142.dp)
                                .height(56.dp),
                            tint = Color.Unspecified
                        )
                    }

                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives the name all width left after the 142dp logo and 12dp
                    // spacer. A long name is cut to one line with an ellipsis and aligned to the
                    // right edge.
                    Text(
                        text = card.cardName,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFC3C2C2),
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = CashbackTypography.bodyLarge.copy(
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat
                        )
                    )
                }

                Spacer(modifier = Modifier.height(15.dp))

                // FlowRow wraps the chips onto new lines, with 8dp gaps both horizontally and
                // vertically.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    card.categories.forEach { category ->
                        val isGray = CategoryMatcher.isUniversal(CategoryMatcher.normalize(category.category))
                        Box(
                            modifier = Modifier
                                .background(
                                    color = if (!isGray) OrangePrimary else Color(0xFF4A4646),
                                    shape = RoundedCornerShape(100.dp)
                                )
                                .padding(start = 7.dp, top = 3.dp, end = 7.dp, bottom = 4.dp)
                        ) {
                            Text(
                                text = "${category.category ?: ""} ${category.percent}%",
                                color = if (!isGray) Color(0xFF272323) else TextHeaderWhite,
                                style = CashbackTypography.bodyMedium.copy(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Montserrat
                                ))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Spinner shown in place of the card list while it loads; same height as the error box.
 */
@Composable
fun LoadingIndicator() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp),
        contentAlignment = Alignment.Center
    ) {
        // Uses the same orange as the pull indicator's content colour.
        CircularProgressIndicator(color = OrangePrimary)
    }
}
