/*
 * Shows, in a modal bottom sheet, which card to pay with at one shop and records the purchase when
 * the user confirms. When the sheet opens, LaunchedEffect asks purchaseRepository for the best
 * card for the MCC and stores the answer in remembered state. hasRecommendation then picks one of
 * three bodies: a spinner, a no-card message, or the card details with an amount field and the
 * save and pay buttons. Every programmatic close sets isClosing before hiding, because the sheet
 * state otherwise refuses to hide. A bank picker and an add-card sheet can be layered on top, and
 * a successful card add bumps a counter that the picker gets as its refresh key.
 */
package com.example.cashback.presentation.shop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.cashback.R
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.repository.CardsRepository
import com.example.cashback.data.repository.PurchaseRepository
import com.example.cashback.presentation.cards.AddCardBottomSheet
import com.example.cashback.presentation.cards.AddCardViewModel
import com.example.cashback.presentation.components.KeyboardOverlayForSheet
import com.example.cashback.ui.getCategoryIcon
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite
import kotlinx.coroutines.launch

/**
 * Composable entry point for the sheet. shopId and mcc are sent to savePurchase and returned
 * through onSaveSuccess. onDismiss runs only when a closeSheet hide has actually left the sheet
 * invisible. purchaseRepository serves both the recommendation lookup and the AddCardViewModel,
 * while cardsRepository goes to the bank picker and to card saving.
 */
@Composable
fun ShopDetailsBottomSheet(
    shopId: Int,
    shopName: String,
    mcc: String,
    category: String?,
    purchaseRepository: PurchaseRepository,
    cardsRepository: CardsRepository,
    onDismiss: () -> Unit,
    onSaveSuccess: (Int, String) -> Unit
) {
    // The sheet may only be hidden while it is being closed from code
    var isClosing by remember { mutableStateOf(false) }
    // skipPartiallyExpanded = true means the sheet has no half-open stop and is only ever expanded
    // or hidden. confirmValueChange reads isClosing each time a change is proposed, so a swipe to
    // Hidden is vetoed and the sheet springs back, while a hide() started after isClosing = true
    // is let through.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { newValue ->
            newValue != SheetValue.Hidden || isClosing
        }
    )
    // This scope is cancelled when ShopDetailsBottomSheet leaves composition, and that cancels any
    // pending hide, recommendation save or card save launched from it.
    val scope = rememberCoroutineScope()
    // Passed to BankAppLauncher so it can start the bank or payment app.
    val context = LocalContext.current

    // Shared close path for the scrim or back dismiss request, the close icon and the no-card
    // button. invokeOnCompletion runs whether hide() finished or was cancelled, so isClosing is
    // always reset.
    val closeSheet: () -> Unit = {
        scope.launch {
            // Must be set before hide(). Otherwise confirmValueChange would reject the Hidden
            // target and the sheet would stay open.
            isClosing = true
            sheetState.hide()
        }.invokeOnCompletion {
            isClosing = false
            // The visibility check keeps onDismiss from firing when the hide was cancelled and the
            // sheet is still showing.
            if (!sheetState.isVisible) onDismiss()
        }
    }

    var amount by remember { mutableStateOf("") }
    // One flag for both the initial lookup and the save request. While it is true, the spinner
    // replaces everything below the header.
    var isLoading by remember { mutableStateOf(false) }
    // The four recommended values are written only on a successful lookup. After a failed lookup
    // they keep whatever they held before, which is null on first open.
    var recommendedBank by remember { mutableStateOf<String?>(null) }
    var recommendedCard by remember { mutableStateOf<String?>(null) }
    var recommendedPercent by remember { mutableStateOf<Int?>(null) }
    var recommendedCategory by remember { mutableStateOf<String?>(null) }
    // Set by a failed lookup or a failed save. After a failed first lookup recommendedBank is
    // still null, so the no-card body is shown and this message is not displayed.
    var loadError by remember { mutableStateOf<String?>(null) }

    // Opens BankSelectionBottomSheet, which is drawn after this sheet.
    var showBankPicker by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not only a delegate, so saveNewCardAndRefresh can close the
    // add-card sheet by writing to it.
    val showAddCardState = remember { mutableStateOf(false) }
    // Delegate over the same state, used for local reads and writes.
    var showAddCard by showAddCardState
    var selectedBank by remember { mutableStateOf<String?>(null) }

    // ViewModel для добавления карт
    val addCardModel: AddCardViewModel = viewModel(
        factory = viewModelFactory {
            // viewModel returns an existing AddCardViewModel from the current ViewModelStoreOwner
            // if one is present. This initializer therefore runs only the first time, and it
            // captures the purchaseRepository from that call.
            initializer { AddCardViewModel(purchaseRepository) }
        }
    )
    // Counter passed to the bank picker as refreshKey. The state object itself goes to
    // saveNewCardAndRefresh so that function can increment it.
    val cardCountState = remember { mutableStateOf(0) }
    // Read-only view of cardCountState, used for refreshKey.
    val cardCount by cardCountState

    // Only a successful add clears the form, closes the add sheet and bumps cardCount. On failure
    // the add sheet stays open with its input and shows the error.
    val saveNewCard: (String, String, List<CategoryPercentItem>) -> Unit = { bank, cardName, categories ->
        scope.launch {
            // Runs in the composable's scope, so the save and the follow-up state changes are
            // cancelled if this sheet leaves composition.
            saveNewCardAndRefresh(cardsRepository, bank, cardName, categories, addCardModel, showAddCardState, cardCountState)
        }
    }

    // Keyed only on mcc, so the lookup runs on first composition and again, cancelling the
    // previous run, whenever mcc changes. A change in shopId or shopName alone does not reload.
    LaunchedEffect(mcc) {
        // Clearing loadError first stops a message from an earlier failure from hiding a fresh
        // result.
        isLoading = true
        loadError = null
        // Both outcome handlers clear isLoading, so the spinner is removed whether the lookup
        // succeeds or fails.
        purchaseRepository.getBestCardForMcc(mcc)
            .onSuccess { response ->
                recommendedBank = response.bank
                // card and category may come back null. The body below then shows the card
                // fallback text and leaves the category out of the badge.
                recommendedCard = response.card
                recommendedPercent = response.percent
                recommendedCategory = response.category
                isLoading = false
            }
            .onFailure { e ->
                loadError = e.message
                isLoading = false
            }
    }

    // Both bank and percent are required. For example, bank "Сбер" with percent null falls into
    // the no-card body, even though a bank was returned.
    val hasRecommendation = recommendedBank != null && recommendedPercent != null

    // The header Surface below uses the same 20.dp corner radius so its fill follows the sheet's
    // rounded top.
    ModalBottomSheet(
        onDismissRequest = closeSheet,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = 20.dp,
            topEnd = 20.dp
        ),
        containerColor = AppBackgroundDark
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Header strip of fixed 60.dp height, with the title centred and the close icon pinned
            // to the end inside 15.dp side padding.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = Color(0xFF383435)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .padding(horizontal = 15.dp)
                ) {
                    Text(
                        text = "Карта для оплаты",
                        modifier = Modifier.align(Alignment.Center),
                        color = TextHeaderWhite,
                        style = CashbackTypography.titleMedium.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat
                        )
                    )
                    // Goes through closeSheet, like onDismissRequest, so isClosing is set before
                    // hiding and onDismiss follows.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Закрыть",
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(24.dp)
                            .clickable { closeSheet() },
                        tint = TextHeaderWhite
                    )
                }
            }

            // The spinner also appears during a save, because that path sets isLoading too. The
            // whole form disappears until the request ends.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = OrangePrimary)
                }
            } else if (!hasRecommendation) {
                // Нет карты — полный экран с сообщением
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This body is shown when there is no usable recommendation, including after a
                    // failed lookup.
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = OrangePrimary
                    )

                    Text(
                        text = "У вас нет карт для этой категории кэшбэка, оплатите любой",
                        style = CashbackTypography.bodyLarge,
                        color = Color(0xFFB8B7B7),
                        textAlign = TextAlign.Center
                    )

                    // Only closes the sheet. No purchase is saved, and onDismiss is called rather
                    // than onSaveSuccess.
                    Button(
                        onClick = { closeSheet() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(100.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PurpleSecondary)
                    ) {
                        confirmLabel()
                    }
                }
            } else {
                // Карта найдена — основной контент
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 24.dp)
                ) {
                    // Copied to a local val so the delegated state can be smart-cast to String.
                    val error = loadError
                    if (error != null) {
                        // When loadError is set, for example after a failed save, this message
                        // replaces the whole card block, including the save button.
                        Text(
                            text = error,
                            color = Color.Red,
                            fontFamily = Montserrat
                        )
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(
                                    text = "Банк",
                                    color = Color(0xFFC3C2C2),
                                    style = CashbackTypography.bodyMedium.copy(
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Normal,
                                        fontFamily = Montserrat
                                    )
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = recommendedBank ?: "Альфа банк",
                                    color = TextHeaderWhite,
                                    style = CashbackTypography.titleMedium.copy(
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = Montserrat
                                    )
                                )
                            }
                            // tint = Color.Unspecified keeps the logo's own colours, because Icon
                            // otherwise tints with the current content colour.
                            Icon(
                                painter = painterResource(getBankLogoRes(recommendedBank)),
                                contentDescription = "Логотип Банка",
                                modifier = Modifier
                                    .width(135.dp)
                                    .height(55.dp),
                                tint = Color.Unspecified
                            )
                        }

                        Spacer(modifier = Modifier.height(15.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(15.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // weight(1f) on each button splits the row evenly after the 15.dp gap.
                            OutlinedButton(
                                onClick = { showBankPicker = true },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(35.dp)
                                    .testTag("payment_open_bank_button"),
                                shape = RoundedCornerShape(100.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = TextHeaderWhite),
                                border = BorderStroke(1.dp, TextHeaderWhite),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                shopOpenBankLabelWithIcon()
                            }

                            // Opens the app of the recommended bank directly, unlike "Открыть банк",
                            // which lets the user pick another bank first.
                            OutlinedButton(
                                onClick = { BankAppLauncher.openBankApp(context, recommendedBank) },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(35.dp)
                                    .testTag("payment_topup_button"),
                                shape = RoundedCornerShape(100.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = AppBackgroundDark,
                                    contentColor = TextHeaderWhite
                                ),
                                border = BorderStroke(2.dp, OrangePrimary),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                topUpLabelWithIcon()
                            }
                        }

                        Spacer(modifier = Modifier.height(20.dp))

                        KeyboardOverlayForSheet()

                        // imePadding adds bottom padding equal to the on-screen keyboard height
                        // while the keyboard is open.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .imePadding()
                        ) {
                            Text(
                                text = "Карта",
                                color = Color(0xFFC3C2C2),
                                style = CashbackTypography.bodyMedium.copy(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = Montserrat
                                )
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f, fill = false) lets a long card name shrink to leave
                                // room for the badge without stretching a short name.
                                Text(
                                    text = recommendedCard ?: "Альфа дебетовая",
                                    modifier = Modifier.weight(1f, fill = false),
                                    color = TextHeaderWhite,
                                    style = CashbackTypography.titleMedium.copy(
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = Montserrat
                                    )
                                )
                                Spacer(modifier = Modifier.width(10.dp))
                                // Local copies allow smart casts inside the badge.
                                val badgeCategory = recommendedCategory
                                val badgePercent = recommendedPercent
                                // hasRecommendation already required recommendedPercent, so in
                                // this body the badge is always shown. Only the category text
                                // inside it is optional.
                                if (badgeCategory != null || badgePercent != null) {
                                    Surface(
                                        shape = RoundedCornerShape(20.dp),
                                        color = OrangePrimary
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            if (badgeCategory != null) {
                                                Text(
                                                    text = badgeCategory,
                                                    color = Color(0xFF272323),
                                                    style = CashbackTypography.bodyMedium.copy(
                                                        fontSize = 14.sp,
                                                        fontWeight = FontWeight.Normal,
                                                        fontFamily = Montserrat
                                                    )
                                                )
                                            }
                                            if (badgePercent != null) {
                                                // For example, a percent of 5 is shown as "5%".
                                                Text(
                                                    text = "$badgePercent%",
                                                    color = Color(0xFF272323),
                                                    style = CashbackTypography.bodyMedium.copy(
                                                        fontSize = 14.sp,
                                                        fontWeight = FontWeight.Normal,
                                                        fontFamily = Montserrat
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(20.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A corner radius larger than half of the 40.dp size is clamped,
                                // so the background is drawn as a full circle.
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .background(Color.White, RoundedCornerShape(50.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        imageVector = getCategoryIcon(category),
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = OrangePrimary
                                    )
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                // Sits in a weight(1f) row, so a long shop name wraps to two lines
                                // and then ellipsizes while the MCC group keeps its width.
                                Text(
                                    text = shopName,
                                    color = TextHeaderWhite,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = CashbackTypography.bodyLarge.copy(
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = Montserrat
                                    )
                                )
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "MCC",
                                    color = Color(0xFFC3C2C2),
                                    maxLines = 1,
                                    style = CashbackTypography.bodyLarge.copy(
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Normal,
                                        fontFamily = Montserrat
                                    )
                                )
                                Text(
                                    text = mcc,
                                    color = TextHeaderWhite,
                                    maxLines = 1,
                                    style = CashbackTypography.bodyLarge.copy(
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = Montserrat
                                    )
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(30.dp))

                        Text(
                            text = "Введите сумму покупки",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFB8B7B7),
                            textAlign = TextAlign.Start,
                            style = CashbackTypography.titleMedium.copy(
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = Montserrat
                            )
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // Any text is accepted. KeyboardType.Number only requests a numeric
                        // keyboard and does not filter input, so invalid text reaches the save
                        // step and becomes a null amount there.
                        BasicTextField(
                            value = amount,
                            onValueChange = { amount = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = CashbackTypography.bodyMedium.copy(
                                color = Color.White,
                                fontSize = 16.sp,
                                fontFamily = Montserrat,
                                textAlign = TextAlign.Start
                            ),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            cursorBrush = SolidColor(Color.White),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                                        .padding(horizontal = 24.dp, vertical = 15.dp),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    // The placeholder is drawn only while the field is empty,
                                    // beneath innerTextField in the same Box.
                                    if (amount.isEmpty()) {
                                        Text(
                                            text = "0.00 ₽",
                                            color = Color(0xFFC3C2C2),
                                            textAlign = TextAlign.Start,
                                            style = CashbackTypography.bodyMedium.copy(fontFamily = Montserrat)
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )

                        Spacer(modifier = Modifier.height(20.dp))

                        Text(
                            text = "Если вы введёте сумму мы сможем правильно посчитать ваши сэкономленные деньги",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFB8B7B7),
                            textAlign = TextAlign.Start,
                            lineHeight = 16.sp,
                            style = CashbackTypography.bodyMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = Montserrat
                            )
                        )

                        Spacer(modifier = Modifier.height(20.dp))

                        Button(
                            onClick = {
                                scope.launch {
                                    isLoading = true
                                    // The amount is parsed at tap time, so the text on screen when
                                    // the button is pressed is what gets saved.
                                    purchaseRepository.savePurchase(shopId, mcc, amount.toDoubleOrNull())
                                        .onSuccess {
                                            isLoading = false
                                            // A separate launch hides the sheet after a successful
                                            // save. This path calls onSaveSuccess rather than
                                            // onDismiss, and it does so even if the hide was
                                            // cancelled, because there is no visibility check
                                            // here.
                                            scope.launch {
                                                // Like closeSheet, this must come before hide() so
                                                // confirmValueChange allows the Hidden state.
                                                isClosing = true
                                                sheetState.hide()
                                            }.invokeOnCompletion {
                                                isClosing = false
                                                onSaveSuccess(shopId, mcc)
                                            }
                                        }
                                        .onFailure { e ->
                                            loadError = e.message
                                            isLoading = false
                                        }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(46.dp)
                                .testTag("payment_save_button"),
                            shape = RoundedCornerShape(100.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = PurpleSecondary)
                        ) { shopSaveLabel() }

                        Spacer(modifier = Modifier.height(18.dp))

                        Button(
                            onClick = { BankAppLauncher.openMirPay(context) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(46.dp)
                                .testTag("payment_mir_pay_button"),
                            shape = RoundedCornerShape(100.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White)
                        ) { payWithMirLabelWithLogo() }

                        Spacer(modifier = Modifier.height(12.dp))

                        Text(
                            text = "Нажмите кнопку “сохранить”, только если вы намерены оплатить покупку подсказанной картой!",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFB8B7B7),
                            textAlign = TextAlign.Start,
                            lineHeight = 16.sp,
                            style = CashbackTypography.bodyMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = Montserrat
                            )
                        )
                    }
                }
            }
        }
    }

    // Bank selection bottom sheet
    if (showBankPicker) {
        // The picker is layered over the still-open details sheet. Choosing a bank opens that
        // bank's app and closes the picker. "Add bank" closes the picker, resets addCardModel to
        // clear any earlier input, and opens the add-card sheet. refreshKey carries cardCount,
        // which changes after each successful card add.
        BankSelectionBottomSheet(
            cardsRepository = cardsRepository,
            onDismiss = { showBankPicker = false },
            onBankSelected = { bank ->
                BankAppLauncher.openBankApp(context, bank)
                showBankPicker = false
            },
            onAddBank = {
                showBankPicker = false
                addCardModel.reset()
                showAddCard = true
            },
            refreshKey = cardCount
        )
    }

    // Add card bottom sheet
    if (showAddCard) {
        // Dismissing here does not reset addCardModel. Leftover input is cleared the next time
        // onAddBank opens the sheet.
        AddCardBottomSheet(
            viewModel = addCardModel,
            onDismiss = { showAddCard = false },
            onSave = { bank, cardName, categories ->
                saveNewCard(bank, cardName, categories)
            }
        )
    }
}

/**
 * Maps a free-form bank name to a logo drawable using case-insensitive substring tests, checked in
 * order, where the first match wins. For example, "Совкомбанк Халва" gives the Sovcom logo, and a
 * name containing both "альфа" and "сбер" gets the Alfa logo because that test comes first.
 */
fun getBankLogoRes(bankName: String?): Int {
    // Null goes straight to the default logo. A name that matches no branch below also ends at the
    // default.
    if (bankName == null) return R.drawable.ic_default_bank_logo
    return when {
        // ignoreCase also folds Cyrillic case, so "АЛЬФА-БАНК" matches "альфа".
        bankName.contains("альфа", ignoreCase = true) -> R.drawable.ic_alfa_logo
        // Any one of three spellings selects the same logo. The last one is written in Latin
        // letters, so it does not match a Cyrillic name.
        bankName.contains("т банк", ignoreCase = true) ||
                bankName.contains("тинькофф", ignoreCase = true) ||
                bankName.contains("t-bank", ignoreCase = true) -> R.drawable.ic_tbank_logo
        // "сбер" matches any name containing that stem, such as "СберБанк".
        bankName.contains("сбер", ignoreCase = true) -> R.drawable.ic_sber_logo
        // Cyrillic and Latin spellings are both checked, so "Озон Банк" and "Ozon Bank" give the
        // same logo.
        bankName.contains("озон", ignoreCase = true) ||
                bankName.contains("ozon", ignoreCase = true) -> R.drawable.ic_ozon_logo
        // As with Ozon, both alphabets are checked, so "ВТБ" and "VTB" both match.
        bankName.contains("втб", ignoreCase = true) ||
                bankName.contains("vtb", ignoreCase = true) -> R.drawable.ic_vtb_logo
        // A name containing only the card brand "халва" still maps to the Sovcom logo.
        bankName.contains("совком", ignoreCase = true) ||
                bankName.contains("халва", ignoreCase = true) -> R.drawable.ic_sovcom_logo
        // The abbreviation "гпб" is checked alongside the full "газпром", so a name using either
        // form gets the same logo.
        bankName.contains("газпром", ignoreCase = true) ||
                bankName.contains("гпб", ignoreCase = true) -> R.drawable.ic_gpb_logo
        else -> R.drawable.ic_default_bank_logo
    }
}
