/*
 * Renders the offers screen: a header with a title and three tab chips, then a body that is a
 * spinner, an error message, an empty message or the card list, with a pull-to-refresh indicator,
 * the bottom navigation bar and a round link button layered over it in one Box. Everything shown
 * is read from OffersViewModel.state, and user actions go back as calls on that view model
 * (selectTab, refresh, refreshOnReturn, orderOffer, dismissOffer). The only local state is the
 * offer awaiting a choice in OfferActionDialog, shared with OffersItem through one MutableState
 * holder. OfferCardItem and OfferBonusBlock draw a single offer card and its two bonus boxes.
 */
package com.example.cashback.presentation.offers

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.example.cashback.R
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.components.BottomNavigationBar
import com.example.cashback.presentation.components.OnScreenReturnEffect
import com.example.cashback.presentation.shop.getBankLogoRes
import com.example.cashback.ui.BackendImage
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite

/**
 * Target of the round floating button, handed to the system as a plain ACTION_VIEW intent so
 * whichever installed app handles the link opens it.
 */
private const val TELEGRAM_BOT_URL = "https://t.me/@Sample_Rewards_Helper"

@Composable
fun OffersScreen(
    navController: NavController,
    entry: NavBackStackEntry,
) {
    val container = LocalAppContainer.current
    // viewModel() keeps the instance in the current ViewModelStoreOwner, so the initializer, and
    // with it the read of container.offersRepository, runs only when that store has no
    // OffersViewModel yet; recompositions and configuration changes reuse the stored instance and
    // its state.
    val viewModel: OffersViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                OffersViewModel(offersRepository = container.offersRepository)
            }
        },
    )
    OnScreenReturnEffect(entry = entry) { viewModel.refreshOnReturn() }

    val state by viewModel.state.collectAsState()
    // The indicator's refreshing flag is the same isLoading that swaps the list body for a
    // spinner, so a pull shows both the indicator and the loading item until the view model clears
    // isLoading.
    val pullRefreshState = rememberPullRefreshState(state.isLoading, { viewModel.refresh() })
    val context = LocalContext.current
    // The MutableState object itself is kept so it can be handed to OffersItem as offerToDismiss,
    // while the delegated var below reads and writes that same state; any non-null offer stored
    // there by either side shows OfferActionDialog, and null hides it.
    val offerActionHolder = remember { mutableStateOf<BankOffer?>(null) }
    var offerActionRequest by offerActionHolder

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .pullRefresh(pullRefreshState)
            .testTag("offers_screen"),
    ) {
        // The 64 dp bottom padding plus the navigation bar inset lets the last card scroll clear
        // of the BottomNavigationBar, which is drawn over the list later in this Box rather than
        // beside it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(bottom = 64.dp)
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The header is always the first item, ahead of every branch below, so the tabs stay
            // usable while loading and after an error.
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp),
                ) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Предложения",
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("offers_title"),
                        color = TextHeaderWhite,
                        style = CashbackTypography.headlineLarge.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat,
                        ),
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    OffersTabRow(
                        selectedTab = state.selectedTab,
                        onTabSelected = viewModel::selectTab,
                    )
                }
            }

            when {
                // Branches are checked in order: isLoading wins even when offers are already
                // known, and the error message replaces the list only when there are no offers at
                // all; for example, an error with three offers already loaded falls through to the
                // list and shows those three.
                state.isLoading -> item { OffersLoadingItem() }
                state.error != null && state.offers.isEmpty() -> item { OffersErrorItem() }
                else -> {
                    // visibleOffers() is read once per composition and that one list supplies the
                    // count, the keys and every OffersItem, so an index and its key always refer
                    // to the same entry.
                    val visibleOffers = state.visibleOffers()
                    if (visibleOffers.isEmpty()) {
                        item { OffersEmptyItem() }
                    } else {
                        // LazyColumn requires unique keys, so two entries with the same id in
                        // visibleOffers would fail; keying by id also keeps each card's remembered
                        // state with its offer when entries move or are removed.
                        items(
                            count = visibleOffers.size,
                            key = { index -> visibleOffers[index].id },
                        ) { index ->
                            OffersItem(
                                items = visibleOffers,
                                index = index,
                                viewModel = viewModel,
                                navController = navController,
                                state = rememberUpdatedState(state),
                                offerToDismiss = offerActionHolder,
                            )
                        }
                    }
                }
            }
        }

        // Declared after the LazyColumn so it draws above the list; statusBarsPadding lines it up
        // with the list's own top inset.
        PullRefreshIndicator(
            refreshing = state.isLoading,
            state = pullRefreshState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding(),
            backgroundColor = Color(0xFF383435),
            contentColor = OrangePrimary,
        )

        // Overlays the bottom of the list instead of taking space from it; the list's 64 dp bottom
        // padding is what keeps content visible above it.
        BottomNavigationBar(
            navController = navController,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
        )

        // The 80 dp bottom padding lifts the 66 dp circle above the 64 dp strip left for the
        // navigation bar, and it shares the dark fill used for the refresh indicator's background.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 10.dp, bottom = 80.dp)
                .size(66.dp)
                .background(Color(0xFF383435), CircleShape)
                .clickable {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(TELEGRAM_BOT_URL),
                        ),
                    )
                }
                .testTag("offers_telegram_button"),
            contentAlignment = Alignment.Center,
        ) {
            // Color.Unspecified turns off tinting, so the drawable is drawn in its own colors on
            // the dark circle.
            Icon(
                painter = painterResource(R.drawable.ic_telegram),
                contentDescription = "Telegram",
                modifier = Modifier.size(width = 32.dp, height = 29.dp),
                tint = Color.Unspecified,
            )
        }

        // The offer is captured by let, so each button acts on the id that opened the dialog even
        // if the list changes meanwhile; every path, including onClose, sets the request back to
        // null, which removes the dialog on the next composition.
        offerActionRequest?.let { offer ->
            OfferActionDialog(
                offer = offer,
                onAlreadyHaveCard = {
                    viewModel.orderOffer(offer.id)
                    offerActionRequest = null
                },
                onNotInterested = {
                    viewModel.dismissOffer(offer.id)
                    offerActionRequest = null
                },
                onClose = { offerActionRequest = null },
            )
        }
    }
}

/**
 * Lays the three tabs out as equal parts: each chip has weight 1f, so on a 330 dp row the two 10
 * dp gaps leave (330 - 20) / 3, about 103 dp, per chip. A chip is highlighted when its OffersTab
 * value equals selectedTab, and a tap only reports that value through onTabSelected.
 */
@Composable
private fun OffersTabRow(
    selectedTab: OffersTab,
    onTabSelected: (OffersTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OffersTabChip(
            title = OffersTab.Relevant.title,
            selected = selectedTab == OffersTab.Relevant,
            modifier = Modifier.weight(1f),
            onClick = { onTabSelected(OffersTab.Relevant) },
            tag = "offers_tab_relevant",
        )
        OffersTabChip(
            title = OffersTab.NotInterested.title,
            selected = selectedTab == OffersTab.NotInterested,
            modifier = Modifier.weight(1f),
            onClick = { onTabSelected(OffersTab.NotInterested) },
            tag = "offers_tab_not_interested",
        )
        OffersTabChip(
            title = OffersTab.Ordered.title,
            selected = selectedTab == OffersTab.Ordered,
            modifier = Modifier.weight(1f),
            onClick = { onTabSelected(OffersTab.Ordered) },
            tag = "offers_tab_ordered",
        )
    }
}

/**
 * clickable comes before background and padding, so taps land anywhere on the chip, its 8 by 7 dp
 * padding included; RoundedCornerShape(50) means 50 percent of the size, giving pill-shaped ends
 * at any height. Titles too long for the chip's share of the row end in an ellipsis on one line.
 */
@Composable
private fun OffersTabChip(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clickable(onClick = onClick)
            .background(
                if (selected) OrangePrimary else Color(0xFF4A4646),
                RoundedCornerShape(50),
            )
            .padding(horizontal = 8.dp, vertical = 7.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (selected) Color(0xFF282424) else TextHeaderWhite,
            style = CashbackTypography.bodyMedium.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Montserrat,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one offer card: a coloured header strip with the bank name, then a row with product text
 * and bonus boxes beside an image. isViewed swaps the palette, so an unviewed card gets an
 * OrangePrimary border and header with dark text, and a viewed card a dark border and header with
 * white text; contentColor is shared by the header text and the close icon so both stay readable
 * on accentColor.
 */
@Composable
internal fun OfferCardItem(
    offer: BankOffer,
    isViewed: Boolean,
    onClick: () -> Unit,
    onDismiss: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val accentColor = if (isViewed) Color(0xFF383435) else OrangePrimary
    val contentColor = if (isViewed) TextHeaderWhite else Color(0xFF282424)

    // The close IconButton, shown only when onDismiss is given, handles its own click, so tapping
    // it calls onDismiss without also triggering the card's onClick.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("offers_item"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = AppBackgroundDark),
        border = BorderStroke(2.dp, accentColor),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .background(accentColor)
                    .padding(start = 12.dp, end = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "от ${offer.bankName}",
                    modifier = Modifier.align(Alignment.Center),
                    color = contentColor,
                    style = CashbackTypography.titleMedium.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (onDismiss != null) IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(28.dp)
                        .testTag("offers_dismiss"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Убрать предложение",
                        modifier = Modifier.size(15.dp),
                        tint = contentColor,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The column is fixed at 219 dp, exactly the two bonus boxes (132 + 77 dp) plus
                // their 10 dp gap, so the boxes fill it edge to edge.
                Column(
                    modifier = Modifier.width(219.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = offer.productName,
                        color = TextHeaderWhite,
                        style = CashbackTypography.titleMedium.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat,
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = offer.description,
                        color = Color(0xFFC3C2C2),
                        style = CashbackTypography.bodyMedium.copy(
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = Montserrat,
                        ),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OfferBonusBlock(
                            label = offer.bankBonusLabel,
                            value = offer.bankBonusValue,
                            modifier = Modifier.width(132.dp),
                        )
                        OfferBonusBlock(
                            label = offer.serviceBonusLabel,
                            value = offer.serviceBonusValue,
                            modifier = Modifier.width(77.dp),
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                // The image takes whatever width is left after the 219 dp column and the 10 dp
                // spacer; on a card 360 dp wide with 15 dp padding per side that is 360 - 30 - 219
                // - 10 = 101 dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(115.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The fallback painter is looked up from bankName through getBankLogoRes on
                    // every composition, whether or not imageUrl loads.
                    BackendImage(
                        imageUrl = offer.imageUrl,
                        contentDescription = "Карта банка",
                        fallback = painterResource(getBankLogoRes(offer.bankName)),
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * Draws one label above one value in a rounded box whose width the caller sets. Both texts are
 * limited to one line with the default clip overflow, so text wider than the box is cut off rather
 * than ending in an ellipsis like the card's other texts.
 */
@Composable
fun OfferBonusBlock(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = label,
                color = Color(0xFFC3C2C2),
                style = CashbackTypography.bodyMedium.copy(
                    fontWeight = FontWeight.Medium,
                    fontFamily = Montserrat,
                ),
                maxLines = 1,
            )
            Text(
                text = value,
                color = TextHeaderWhite,
                style = CashbackTypography.bodyLarge.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Montserrat,
                ),
                maxLines = 1,
            )
        }
    }
}

/** Спиннер на месте списка, пока идёт загрузка. */
@Composable
private fun OffersLoadingItem() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = OrangePrimary)
    }
}

/** Shown in place of the list when loading failed and no offers are known; pull to retry. */
@Composable
private fun OffersErrorItem() {
    OffersMessageItem(text = "Не удалось загрузить предложения", tag = "offers_error")
}

/** Shown when the selected tab has no offers. */
@Composable
private fun OffersEmptyItem() {
    OffersMessageItem(text = "Здесь пока нет предложений", tag = "offers_empty")
}

/**
 * Uses the same 200 dp height as OffersLoadingItem, so switching between the spinner, the error
 * message and the empty message keeps the body the same size under the header.
 */
@Composable
private fun OffersMessageItem(text: String, tag: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .padding(horizontal = 15.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color(0xFFC3C2C2),
            style = CashbackTypography.bodyMedium.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = Montserrat,
            ),
        )
    }
}
