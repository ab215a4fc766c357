/*
 * Renders the purchase history screen: a title, three filter chips (period, bank, category),
 * spending and cashback totals, and a lazy list of purchases grouped by month and day, with
 * pull-to-refresh and a bottom navigation bar on top. HistoryScreen reads HistoryUiState from
 * HistoryViewModel and sends filter changes, refreshes, edits and deletions back to it, while an
 * OffersViewModel supplies one promo card placed first in the list. The period is chosen on a
 * separate route: openPeriodPicker navigates with the current or default range, and the chosen
 * dates come back as strings in the current back stack entry's SavedStateHandle, where they are
 * parsed, applied and then removed. Which menu, edit sheet or delete dialog is open is held in
 * remembered local state inside HistoryScreen. The remaining private composables and helpers
 * format money and period labels and draw the cards, chips, stat boards and option dialogs.
 */
package com.example.cashback.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.OfferCard
import com.example.cashback.presentation.components.BottomNavigationBar
import com.example.cashback.presentation.components.IconBadge
import com.example.cashback.presentation.components.LucideIcon
import com.example.cashback.presentation.components.OnScreenReturnEffect
import com.example.cashback.presentation.offers.BankOffer
import com.example.cashback.presentation.offers.OffersViewModel
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.cashbackGreen
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.surfaceCard
import com.example.cashback.ui.theme.textBodyWhite
import com.example.cashback.ui.theme.TextHeaderWhite
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Bound to FontFamily.Default, so the styles below that use it render in the platform's default
 * family.
 */
private val Roboto = FontFamily.Default
private val OrangeText = Color(0xFFFFA122)
private val CardStroke = Color(0xFFD8D8D8)
private val CategoryColor = Color(0xFFA7A7A7)

/**
 * Numeric pattern: day and month are zero-padded to two digits and the year has four. Only
 * periodLabel uses it, for the range form of the label.
 */
private val PERIOD_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.US)

/**
 * Month names in calendar order, indexed 0 to 11. periodLabel looks them up with monthValue - 1,
 * so month 1 maps to index 0.
 */
private val MONTHS_NOM = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
)

/** Название месяца, если период начинается с 1-го числа и кончается в том же месяце,
 *  иначе "dd.MM.yyyy – dd.MM.yyyy"; без дат — за всё время. */
private fun periodLabel(start: LocalDate?, end: LocalDate?): String =
    if (start == null || end == null) "За всё время"
    else if (start.dayOfMonth == 1 && start.month == end.month && start.year == end.year)
        /**
         * Only the start day is checked, not whether the end falls on the month's last day, so a
         * range from the 1st to the 15th of one month still shows the month name. Example: a start
         * on the 1st of month 3 with an end in the same month and year gives index 2, the third
         * name. A start on the 2nd, or an end in another month or year, falls through to the
         * "dd.MM.yyyy – dd.MM.yyyy" form.
         */
        MONTHS_NOM[start.monthValue - 1]
    else "${start.format(PERIOD_FMT)} – ${end.format(PERIOD_FMT)}"

/** Сумма → '25 850.31₽': пробелы между разрядами + ₽. */
private fun formatMoney(value: Double): String =
    String.format(Locale.US, "%,.2f", value).replace(",", " ") + "₽"

/**
 * The opt-in is needed for the pull-refresh API from compose material. The screen keeps menu,
 * sheet and dialog visibility in local state and all data in the view models' state flows.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HistoryScreen(navController: NavController, entry: NavBackStackEntry) {
    val container = LocalAppContainer.current
    // The factory lambda runs only when the current ViewModelStoreOwner has no HistoryViewModel
    // yet, so the purchase repository is read from the container once per owner, not on every
    // recomposition.
    val viewModel: HistoryViewModel = viewModel { HistoryViewModel(container.purchaseRepository) }
    // OnScreenReturnEffect is tied to this back stack entry and is given refreshOnReturn as its
    // action.
    OnScreenReturnEffect(entry) { viewModel.refreshOnReturn() }
    // The State object is kept alongside the delegated value. openPeriodPicker receives the
    // holder, so it reads the latest state when the chip is clicked instead of a value captured at
    // composition.
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder

    // The refresh indicator follows isLoading, and a pull calls refresh. The same flag also
    // replaces the list with the centred progress indicator below.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isLoading,
        onRefresh = viewModel::refresh
    )
    // These use plain remember, so they reset if the screen leaves composition or the activity is
    // recreated. editing and confirmDelete hold the purchase being acted on: a non-null value
    // shows the edit sheet or the delete dialog.
    var bankMenuOpen by remember { mutableStateOf(false) }
    var categoryMenuOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<PurchaseHistoryItem?>(null) }
    var confirmDelete by remember { mutableStateOf<PurchaseHistoryItem?>(null) }

    // Карточка кэшбэк-предложения вверху списка истории: предложение
    // Альфа-Банка, иначе первое из доступных.
    val offersModel: OffersViewModel = viewModel { OffersViewModel(container.offersRepository) }
    val offersState by offersModel.state.collectAsState()
    // The name match ignores case. With no match the first offer is used, and with an empty offer
    // list promoOffer is null and the list gets no promo item.
    val promoOffer = offersState.offers.find { it.bankName.contains("альфа", true) }
        ?: offersState.offers.firstOrNull()

    // Результат экрана «Период» приходит через SavedStateHandle текущего
    // backStackEntry: применяем выбранный период и удаляем ключи.
    val currentHandle = navController.currentBackStackEntry?.savedStateHandle
    val startArg = currentHandle?.get<String>("startDate")
    val endArg = currentHandle?.get<String>("endDate")
    // The effect is keyed on both strings, so it runs again whenever either value read from the
    // handle changes. It only acts when both are present.
    LaunchedEffect(startArg, endArg) {
        if (startArg != null && endArg != null) {
            // LocalDate.parse expects ISO yyyy-MM-dd and throws DateTimeParseException on any
            // other text. openPeriodPicker sends LocalDate.toString, which is that same form.
            viewModel.setPeriod(LocalDate.parse(startArg), LocalDate.parse(endArg))
            // Removing both keys stops the same result from being applied again later. Without
            // this, a period cleared with the chip's cross could come back.
            currentHandle?.remove<String>("startDate")
            currentHandle?.remove<String>("endDate")
        }
    }

    // Children stack in order: the content column, then the refresh indicator and the bottom bar
    // drawn over it, then the filter dialogs. pullRefresh on this outer Box lets a pull anywhere
    // on the screen start a refresh.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .pullRefresh(pullRefreshState)
            .testTag("history_screen"),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {

            // Заголовок (45dp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .padding(horizontal = 15.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = "История покупок",
                    color = TextHeaderWhite,
                    style = CashbackTypography.titleMedium.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat
                    )
                )
            }

            Spacer(modifier = Modifier.height(15.dp))

            // --- Три фильтра ---
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The chip counts as selected from startDate alone. A click opens the picker
                // route, and the cross resets both dates to null.
                FilterChip(
                    label = periodLabel(state.startDate, state.endDate),
                    selected = state.startDate != null,
                    onClick = { openPeriodPicker(navController, stateHolder) },
                    onClear = { viewModel.setPeriod(null, null) }
                )
                // The click only opens the bank dialog; the bank itself is chosen in
                // FilterDropdown further down. The cross sends null, which brings back the
                // placeholder label.
                FilterChip(
                    label = state.selectedBank ?: "Карты и Банки",
                    selected = state.selectedBank != null,
                    onClick = { bankMenuOpen = true },
                    onClear = { viewModel.selectBank(null) }
                )
                FilterChip(
                    label = state.selectedCategory ?: "Все категории",
                    selected = state.selectedCategory != null,
                    onClick = { categoryMenuOpen = true },
                    onClear = { viewModel.selectCategory(null) }
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // --- Расходы / Кэшбэк ---
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // formatMoney groups thousands with spaces. For example, 1234567.5 becomes
                // "1,234,567.50" in US format and then "1 234 567.50₽". weight(1f) on both boards
                // splits the row's width equally.
                StatBoard(
                    modifier = Modifier.weight(1f),
                    value = formatMoney(state.totalSpent),
                    label = "Расходы"
                )
                StatBoard(
                    modifier = Modifier.weight(1f),
                    value = formatMoney(state.totalCashback),
                    label = "Кэшбэк"
                )
            }

            Spacer(modifier = Modifier.height(25.dp))

            // Loading takes precedence: while isLoading is true the list is hidden even if
            // dayGroups already holds data. weight(1f) makes each of the three branches fill the
            // rest of the column's height.
            if (state.isLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = OrangePrimary) }
            } else if (state.dayGroups.isEmpty()) {
                // Shown whenever loading has finished and no day group is left, for example after
                // filters exclude every purchase.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Нет покупок за этот период",
                        color = Color(0xFFC3C2C2),
                        style = CashbackTypography.bodyMedium.copy(fontFamily = Montserrat)
                    )
                }
            } else {
                // The bottom navigation-bar inset and the trailing 80dp spacer keep the last
                // purchase from ending up under the overlaid bottom bar.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 15.dp)
                        .windowInsetsPadding(
                            WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)
                        ),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // The promo card is always the first item and has a fixed key, so at most one
                    // promo row exists in the list.
                    if (promoOffer != null) {
                        item(key = "promo") {
                            offerItem(promoOffer, offersModel, navController)
                        }
                    }
                    // Группировка по месяцам: подзаголовок месяца при его смене,
                    // затем заголовок дня и покупки.
                    state.dayGroups.forEachIndexed { index, group ->
                        if (index == 0 || group.monthLabel != state.dayGroups[index - 1].monthLabel) {
                            // LazyColumn keys must be unique. A month header is added only when
                            // monthLabel differs from the previous group's; a history of over a
                            // year meets a month again, so the key holds the group's index.
                            item(key = "month_${index}_${group.monthLabel}") {
                                Text(
                                    text = group.monthLabel,
                                    color = Color(0xFFC3C2C2),
                                    style = CashbackTypography.bodyMedium.copy(
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = Montserrat
                                    )
                                )
                            }
                        }
                        // Two groups share a label on the same day of different years, so the
                        // key holds the group's index too.
                        item(key = "header_${index}_${group.label}") {
                            Text(
                                text = group.label,
                                color = TextHeaderWhite,
                                style = CashbackTypography.headlineLarge.copy(
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = Montserrat
                                )
                            )
                        }
                        // Purchase ids serve as item keys, so LazyColumn ties each row's state to
                        // its purchase. The callbacks only store the purchase; the sheet and
                        // dialog read it after the Box.
                        items(group.purchases, key = { it.id }) { purchase ->
                            SwipeablePurchaseItem(
                                purchase = purchase,
                                onEdit = {
                                    editing = purchase
                                },
                                onDelete = {
                                    confirmDelete = purchase
                                }
                            )
                        }
                    }
                    // Отступ под нижнюю панель навигации.
                    item {
                        Spacer(modifier = Modifier.height(80.dp))
                    }
                }
            }
        }

        // It is drawn after the column so it overlays the top of the list. statusBarsPadding keeps
        // it below the status bar, matching the content.
        PullRefreshIndicator(
            refreshing = state.isLoading,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
            backgroundColor = Color(0xFF383435),
            contentColor = OrangePrimary
        )

        // It is aligned to the bottom of the Box and overlays the list instead of taking space in
        // the column.
        BottomNavigationBar(
            navController = navController,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
        )

        // --- Выпадающие списки фильтров ---
        if (bankMenuOpen) {
            // Choosing an option updates the view model and closes the dialog in the same lambda.
            // Dismissing only closes it and leaves the bank filter unchanged. The options come
            // from the state's availableBanks.
            FilterDropdown(
                label = "Банк",
                options = state.availableBanks,
                onSelect = { viewModel.selectBank(it); bankMenuOpen = false },
                onDismiss = { bankMenuOpen = false }
            )
        }
        if (categoryMenuOpen) {
            // Same flow as the bank dialog, fed by availableCategories and sending the choice to
            // selectCategory.
            FilterDropdown(
                label = "Категория",
                options = state.availableCategories,
                onSelect = { viewModel.selectCategory(it); categoryMenuOpen = false },
                onDismiss = { categoryMenuOpen = false }
            )
        }
    }

    // --- Редактирование и удаление покупки ---
    editing?.let { purchase ->
        EditPurchaseBottomSheet(
            item = purchase,
            onSave = { amount ->
                viewModel.updatePurchase(purchase.id, amount)
                editing = null
            },
            onDismiss = { editing = null }
        )
    }
    // Each of the two overlays closes by setting its holder back to null, after the view-model
    // call on save or confirm. The id comes from the value captured by let, so clearing the holder
    // does not change which purchase is sent.
    confirmDelete?.let { purchase ->
        DeletePurchaseDialog(
            purchase = purchase,
            onConfirm = {
                viewModel.deletePurchase(purchase.id)
                confirmDelete = null
            },
            onDismiss = { confirmDelete = null }
        )
    }
}

/** Карточка предложения банка: иконка + банк + % кэшбэка. */
@Composable
private fun BankOfferCard(offer: BankOffer) {
    // Draws a single-row card with a 50dp icon badge, followed by the bank name and its bonus
    // value separated by one space. The clip and the border use the same 8dp shape, so the stroke
    // follows the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(surfaceCard.copy(alpha = 0.30f))
            .border(0.5.dp, CardStroke, RoundedCornerShape(8.dp))
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The offer icon is chosen by bank name.
        IconBadge(
            name = offer.bankName,
            background = Color(0xFFD9D9D9),
            tint = null,
            size = 50.dp
        )
        // The bank bonus value is shown as given.
        Text(
            text = "${offer.bankName} ${offer.bankBonusValue}",
            color = textBodyWhite,
            style = CashbackTypography.titleMedium.copy(
                fontSize = 16.sp,
                fontFamily = Roboto,
                fontWeight = FontWeight.Medium
            )
        )
    }
}

/** Чип-фильтр с тонкой рамкой. Крестик очищает выборку. */
@Composable
private fun FilterChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean,
    onClear: () -> Unit
) {
    // A tap anywhere on the chip runs onClick. When the chip is selected, the cross has its own
    // clickable box that handles taps on it, so tapping the cross runs onClear. Selection also
    // brightens the label colour and swaps the filter icon for the cross.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .border(0.5.dp, CardStroke, RoundedCornerShape(100.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The parent row scrolls horizontally, so a long bank or category name widens the chip to
        // its full text width instead of wrapping.
        Text(
            text = label,
            color = if (selected) TextHeaderWhite else textBodyWhite,
            style = CashbackTypography.titleMedium.copy(
                fontSize = 14.sp,
                fontFamily = Roboto,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )
        if (selected) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .clickable(onClick = onClear)
            ) {
                LucideIcon(name = "x", tint = OrangePrimary, size = 16.dp)
            }
        } else {
            LucideIcon(name = "list-filter", tint = textBodyWhite, size = 18.dp)
        }
    }
}

/** Карточка «Расходы/Кэшбэк». */
@Composable
private fun StatBoard(value: String, label: String, modifier: Modifier = Modifier) {
    // The font is reduced by character count. "25 850.31₽" has 10 characters and keeps 25sp, while
    // "125 850.31₽" has 11 and drops to 20sp, so larger totals fit on the single line.
    val valueSize = if (value.length > 10) 20.sp else 25.sp
    Box(
        modifier = modifier
            .height(104.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(surfaceCard)
            .padding(vertical = 16.dp, horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = value,
                color = OrangeText,
                style = CashbackTypography.titleMedium.copy(
                    fontSize = valueSize,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Roboto
                ),
                maxLines = 1
            )
            Text(
                text = label,
                color = textBodyWhite,
                style = CashbackTypography.titleMedium.copy(fontSize = 14.sp, fontFamily = Roboto)
            )
        }
    }
}

/** Карточка покупки. Кнопки редактирования/удаления — в меню «...» в правом верхнем углу. */
@Composable
private fun TransactionCard(
    item: PurchaseHistoryItem,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The key is item.id, so if this composable is reused for another purchase the menu starts
    // closed again instead of carrying over the open flag.
    var menuOpen by remember(item.id) { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(93.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(surfaceCard.copy(alpha = 0.30f))
            .border(0.5.dp, CardStroke, RoundedCornerShape(8.dp))
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the icon and text block all width left after the right-hand column is
        // measured. This keeps the menu button and badges at the card's right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Иконка банка без обводки, по центру высоты карточки.
            IconBadge(
                name = item.bank,
                background = Color.Transparent,
                tint = null,
                size = 55.dp,
                iconSize = 25.dp,
                cornerRadius = 4.dp
            )
            Column(verticalArrangement = Arrangement.SpaceEvenly) {
                Text(
                    text = item.shopName,
                    color = textBodyWhite,
                    style = CashbackTypography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = Roboto
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank or whitespace-only category shows the fallback label instead of an empty
                // line.
                Text(
                    text = item.category.ifBlank { "Разное" },
                    color = CategoryColor,
                    style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontFamily = Roboto)
                )
                // The price is formatted with a minus sign in front. For example, 99.9 is shown as
                // "-99.90₽".
                Text(
                    text = "-${formatMoney(item.price)}",
                    color = textBodyWhite,
                    style = CashbackTypography.titleMedium.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = Roboto
                    )
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.End
        ) {
            // The outer Box anchors the DropdownMenu to the ellipsis button, so the menu opens at
            // the button's position.
            Box {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable { menuOpen = true },
                    contentAlignment = Alignment.Center
                ) {
                    LucideIcon(name = "ellipsis", tint = CategoryColor, size = 18.dp)
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false }
                ) {
                    // Each menu item closes the menu before calling back, so the menu is gone when
                    // the edit sheet or delete dialog appears.
                    DropdownMenuItem(
                        text = { Text("Редактировать", fontSize = 14.sp) },
                        onClick = { menuOpen = false; onEdit() }
                    )
                    DropdownMenuItem(
                        text = { Text("Удалить", fontSize = 14.sp) },
                        onClick = { menuOpen = false; onDelete() }
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(cashbackGreen.copy(alpha = 0.20f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // The badge falls back to the store name when the card is blank.
                    Text(
                        text = item.card.takeIf { it.isNotBlank() }
                            ?: item.shopName,
                        color = cashbackGreen,
                        style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontFamily = Roboto),
                        maxLines = 1
                    )
                }
                // Cashback uses the same grouping as the price but with a plus sign. For example,
                // 12.5 is shown as "+12.50₽".
                Text(
                    text = "+${formatMoney(item.cashback)}",
                    color = OrangePrimary,
                    style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontFamily = Roboto)
                )
            }
        }
    }
}

/** Диалог с вариантами выбора. */
@Composable
private fun FilterDropdown(
    label: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Options are drawn as a column of full-width clickable rows, and an empty list shows only the
    // title. confirmButton is empty, so the dialog closes through onDismiss (back press or outside
    // tap) or through the callers' onSelect, which also closes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceCard,
        title = { Text(label, color = textBodyWhite) },
        text = {
            Column {
                options.forEach { option ->
                    Text(
                        text = option,
                        color = textBodyWhite,
                        style = CashbackTypography.bodyMedium.copy(fontSize = 16.sp, fontFamily = Roboto),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option) }
                            .padding(vertical = 12.dp)
                    )
                }
            }
        },
        confirmButton = {}
    )
}

/**
 * Thin accessors over a MutableState<Boolean>: each one only returns or assigns value.
 */
private fun isDatePickerVisible(state: MutableState<Boolean>) = state.value
private fun setDatePickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isEditDialogVisible(state: MutableState<Boolean>) = state.value
private fun setEditDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * These return the purchase held by an edit or delete holder. null means no sheet or dialog is
 * shown.
 */
private fun selectedForEdit(state: MutableState<PurchaseHistoryItem?>) = state.value
private fun selectedForDelete(state: MutableState<PurchaseHistoryItem?>) = state.value

// Without a selected period the picker opens on the current month up to today.
private fun openPeriodPicker(controller: NavController, state: State<HistoryUiState>) {
    // The state is read at call time, so the picker opens on the period in effect at the click.
    // Each date falls back on its own: no start gives the 1st of the current month, and no end
    // gives today.
    val start = state.value.startDate ?: LocalDate.now().withDayOfMonth(1)
    val end = state.value.endDate ?: LocalDate.now()
    // LocalDate is inserted through toString as ISO yyyy-MM-dd. HistoryScreen's LocalDate.parse
    // reads the returned dates in that same form.
    controller.navigate("period_picker?startDate=$start&endDate=$end")
}

/**
 * Declared on LazyItemScope, so it can only be called inside a LazyColumn item block. Opening the
 * card first reports the id to the offers model and then navigates to the offer/<id> route.
 */
@Composable
private fun LazyItemScope.offerItem(
    offer: BankOffer,
    model: OffersViewModel,
    controller: NavController
) {
    OfferCard(
        offer = offer,
        onOpen = { model.openOffer(offer.id); controller.navigate("offer/${offer.id}") }
    )
}

/**
 * Same steps as the edit sheet's onSave in HistoryScreen: send the new amount for item.id, then
 * clear the holder so the sheet disappears.
 */
private fun updatePurchaseAndClose(
    model: HistoryViewModel,
    item: PurchaseHistoryItem,
    state: MutableState<PurchaseHistoryItem?>,
    amount: Double
) {
    model.updatePurchase(item.id, amount)
    state.value = null
}

/**
 * Same order as the delete dialog's confirm: delete by item.id first, then set the holder to null
 * to close the dialog.
 */
private fun deletePurchaseAndClose(
    model: HistoryViewModel,
    item: PurchaseHistoryItem,
    state: MutableState<PurchaseHistoryItem?>
) {
    model.deletePurchase(item.id)
    state.value = null
}

/**
 * A denser row layout: a circle with the shop's first letter, then the name and category, then the
 * price with the bank name and cashback on the right.
 */
@Composable
internal fun PurchaseItemContent(
    item: PurchaseHistoryItem
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Иконка с первой буквой магазина
        Box(
            modifier = Modifier
                .size(45.dp)
                .background(Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The initial comes from take(1), so an empty shopName yields an empty circle while
            // the name line below falls back to a placeholder. ifEmpty does not catch a name made
            // only of spaces.
            Text(
                text = item.shopName.take(1).uppercase(),
                color = Color(0xFF282424),
                style = CashbackTypography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Montserrat
                )
            )
        }

        Spacer(Modifier.width(15.dp))

        // Название и категория
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Название магазина в одну строку
            Text(
                text = item.shopName.ifEmpty { "Покупка" },
                color = TextHeaderWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = CashbackTypography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Montserrat
                )
            )

            // Категория в одну строку
            Text(
                text = item.category,
                color = Color(0xFFC3C2C2),
                maxLines = 1,
                style = CashbackTypography.bodyMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = Montserrat
                )
            )
        }

        Spacer(Modifier.width(24.dp))

        // Цена и кешбэк
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = formatMoney(item.price),
                color = TextHeaderWhite,
                maxLines = 1,
                style = CashbackTypography.bodyLarge.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Roboto,
                    letterSpacing = 0.09.em
                )
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = item.bank,
                    style = CashbackTypography.bodyMedium.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = Montserrat
                    ),
                    color = OrangePrimary
                )
                // Unlike formatMoney, there is no thousands grouping here. For example, 1234.5 is
                // shown as "+1234.50₽".
                Text(
                    text = "+${String.format(Locale.US, "%.2f", item.cashback)}₽",
                    color = Color(0xFFC3C2C2),
                    style = CashbackTypography.bodyMedium.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Roboto,
                        letterSpacing = 0.09.em
                    )
                )
            }
        }
    }
}

/**
 * The big value uses the platform default family, while labels use Montserrat.
 */
@Composable
private fun ProgressStatBoard(value: String, label: String, modifier: Modifier = Modifier) {
    // With elevation above zero, shadow also clips the following background and content to the
    // 20dp rounded shape.
    Column(
        modifier = modifier
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(20.dp)
            )
            .background(
                color = Color(0xFF4A4646),
                shape = RoundedCornerShape(20.dp)
            )
            .padding(start = 10.dp, top = 11.dp, end = 10.dp, bottom = 12.dp)
    ) {
        // Big value
        Text(
            text = value,
            color = TextHeaderWhite,
            style = CashbackTypography.bodyLarge.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Roboto,
                lineHeight = 23.sp
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Label
        Text(
            text = label,
            color = Color(0xFFC3C2C2),
            style = CashbackTypography.bodyMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Montserrat,
                lineHeight = 20.sp
            )
        )
        // The bar below has no progress input, so it always spans the full width in a single fill
        // colour.
        Spacer(modifier = Modifier.height(13.dp))
        // Progress bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(9.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(Color(0xFFFFAF19))
        )
    }
}

@Composable
private fun TitledFilterDropdown(
    title: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Works like FilterDropdown but with a semibold title and a different container colour. A tap
    // only calls onSelect, so closing after a choice is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = title,
                style = CashbackTypography.titleMedium.copy(
                    fontFamily = Montserrat,
                    fontWeight = FontWeight.SemiBold
                ),
                color = TextHeaderWhite
            )
        },
        text = {
            Column {
                options.forEach { option ->
                    Text(
                        text = option,
                        style = CashbackTypography.bodyMedium.copy(
                            fontFamily = Montserrat
                        ),
                        color = TextHeaderWhite,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option) }
                            .padding(vertical = 10.dp)
                    )
                }
            }
        },
        confirmButton = {},
        containerColor = Color(0xFF4A4646)
    )
}
