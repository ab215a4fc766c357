package com.example.cashback.presentation.cards

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.cashback.data.remote.response.CashbackSettingResponse
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.FieldPlaceholderDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextPrimaryDark
import com.example.cashback.ui.theme.TextSecondaryDark
import kotlinx.coroutines.launch

// Holds the EditCardBottomSheet composable: its remembered state, the bottom sheet,
// the delete and close confirmation dialogs, and the category detection sheet.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun EditCardBottomSheet(
    card: GroupedUserCard,
    bankCatalog: Map<String, List<String>>,
    viewModel: CardsViewModel,
    onDismiss: () -> Unit
) {
    // Set only by the close paths, right before they call hide(). While it is false, any move to
    // Hidden is vetoed in confirmValueChange, so every close goes through dismissSheet and its
    // unsaved-changes check.
    var isSheetClosing by remember { mutableStateOf(false) }
    // Held in state so the confirmValueChange lambda, which is created once with the sheet state,
    // always calls the dismissSheet from the latest composition.
    var onSheetSettled by remember { mutableStateOf<() -> Unit>({}) }
    // skipPartiallyExpanded means the sheet opens fully expanded and never stops halfway.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { newValue ->
            // A hide request that did not come from the dismiss handler is routed through it instead.
            val shouldDismiss = newValue == SheetValue.Hidden
            if (!shouldDismiss || isSheetClosing) {
                true
            } else {
                // Returning false keeps the sheet open. dismissSheet then either opens the close
                // confirmation or sets isSheetClosing and hides the sheet itself, and that second
                // hide is allowed.
                onSheetSettled.invoke()
                false
            }
        }
    )
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showCloseConfirm by remember { mutableStateOf(false) }
    var hasUnsavedChanges by remember { mutableStateOf(false) }
    val editableCategories = remember { mutableStateListOf<CashbackSettingResponse>() }
    // Keyed on card, so a new card replaces the whole working copy and any pending category edits
    // are dropped. On the first frame the list is still empty, until this effect runs.
    LaunchedEffect(card) {
        editableCategories.clear()
        editableCategories.addAll(card.categories)
    }
    var bankSearchQuery by remember { mutableStateOf("") }
    var cardName by remember { mutableStateOf("") }
    var bankFieldFocused by remember { mutableStateOf(false) }
    var selectedPaymentSystem by remember { mutableStateOf<String?>(null) }
    var showDetectCategoriesSheet by remember { mutableStateOf(false) }
    val bankFieldFocusRequester = remember { FocusRequester() }
    val appContainer = LocalAppContainer.current
    val detectCategoriesViewModel: DetectCategoriesViewModel = viewModel {
        DetectCategoriesViewModel(appContainer.screenshotRepository)
    }
    val detectCategoriesState by detectCategoriesViewModel.uiState.collectAsState()
    // A bank missing from the catalog gives an empty list. The category picker and the detect
    // sheet then get nothing.
    val bankCategories = bankCatalog[card.bankName].orEmpty()
    // contains("") is true, so an empty query lists every category of the bank. For non-credit
    // cards the query field is never shown, so the query stays empty and the full list appears.
    val filteredBankCategories = bankCategories.filter { it.contains(bankSearchQuery, ignoreCase = true) }
    val dismissSheet: () -> Unit = {
        if (hasUnsavedChanges) {
            showCloseConfirm = true
        } else {
            // The order matters. The flag must be set before hide(), or confirmValueChange would
            // veto the hide and call dismissSheet again. onDismiss runs only after the suspending
            // hide() returns, so the closing animation finishes first.
            scope.launch {
                isSheetClosing = true
                sheetState.hide()
                onDismiss()
            }
        }
    }
    // Reassigned on every composition so onSheetSettled always points at the current dismissSheet.
    onSheetSettled = dismissSheet
    // Keyed on Unit, so the tap detector is installed once. Tapping anywhere in the sheet drops
    // keyboard focus and hides the payment system chips.
    val rootTapModifier = Modifier.pointerInput(Unit) {
        detectTapGestures(onTap = {
            focusManager.clearFocus()
            bankFieldFocused = false
        })
    }
    // Only one sheet is shown at a time. The edit sheet leaves composition while the detect sheet
    // is open and comes back when that sheet closes. Remembered state above survives, because it
    // lives outside the sheet.
    if (!showDetectCategoriesSheet) {
        ModalBottomSheet(
            onDismissRequest = dismissSheet,
            sheetState = sheetState,
            sheetGesturesEnabled = false,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = AppBackgroundDark,
            dragHandle = null,
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
        ) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.97f)
                    .then(rootTapModifier)
            ) {
                // This padding adapts to the width but is applied only to the header row. The body
                // below uses a fixed 20dp.
                val horizontalPadding = maxWidth.responsiveHorizontalPadding()
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = horizontalPadding),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = { dismissSheet() }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                                tint = TextPrimaryDark
                            )
                        }
                        Text(
                            text = "Параметры карты",
                            fontFamily = Montserrat,
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Bold,
                            color = TextPrimaryDark
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(top = 12.dp, bottom = 24.dp, start = 20.dp, end = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = "Добавьте карту, чтобы увидеть, какие категории выгоднее и на сколько",
                            fontFamily = Montserrat,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            color = TextSecondaryDark
                        )

                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Text(
                                    text = card.cardName,
                                    fontFamily = Montserrat,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = TextPrimaryDark
                                )
                                Text(
                                    text = card.bankName,
                                    fontFamily = Montserrat,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Normal,
                                    color = TextSecondaryDark
                                )
                                Surface(
                                    shape = RoundedCornerShape(12.dp),
                                    color = FieldBackgroundDark,
                                    shadowElevation = 6.dp
                                ) {
                                    AsyncImage(
                                        model = card.cardImageUrl,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .width(220.dp)
                                            .height(132.dp),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }
                        }

                        BasicTextField(
                            value = cardName,
                            onValueChange = {
                                cardName = it
                                hasUnsavedChanges = true
                            },
                            singleLine = true,
                            textStyle = TextStyle(
                                fontFamily = Montserrat,
                                fontSize = 16.sp,
                                color = TextPrimaryDark
                            ),
                            decorationBox = { inner ->
                                TopFieldContainer(
                                    label = "Введите название карты для поиска в приложении",
                                    labelColor = TextSecondaryDark,
                                    height = 96.dp
                                ) {
                                    // The placeholder is drawn under the text field and only while
                                    // the field is empty.
                                    if (cardName.isEmpty()) {
                                        Text(
                                            text = "Бизнес карта (речникбанк)",
                                            color = FieldPlaceholderDark,
                                            fontFamily = Montserrat,
                                            fontSize = 16.sp
                                        )
                                    }
                                    inner()
                                }
                            }
                        )

                        // The bank search, the payment system chips and the bank heading appear
                        // only for cards whose cardType is exactly "CREDIT".
                        if (card.cardType == "CREDIT") {
                            DropdownField(
                                value = bankSearchQuery,
                                onClick = {
                                    bankFieldFocused = true
                                    bankFieldFocusRequester.requestFocus()
                                },
                                rightContent = {
                                    if (bankSearchQuery.isNotEmpty()) {
                                        // Clearing the query also resets the payment system
                                        // choice. force = true makes clearFocus drop focus even if
                                        // the focused field would not give it up.
                                        IconButton(onClick = {
                                            selectedPaymentSystem = null
                                            bankSearchQuery = ""
                                            bankFieldFocused = false
                                            focusManager.clearFocus(force = true)
                                        }) {
                                            Icon(Icons.Default.Close, null, tint = Color(0xFF9EA6AE))
                                        }
                                    } else {
                                        Icon(Icons.Default.ArrowDropDown, null, tint = Color(0xFF9EA6AE))
                                    }
                                },
                                label = "Выберите банк"
                            )

                            SearchField(
                                value = bankSearchQuery,
                                onValueChange = { bankSearchQuery = it },
                                placeholder = "Например: Банк Уралсиб",
                                supportingText = "Начните вводить название банка или выберите из списка",
                                supportingColor = Color(0xFF7D8638),
                                focusRequester = bankFieldFocusRequester,
                                onFocusChanged = { bankFieldFocused = it }
                            )

                            // The payment system chips are shown only while the bank field has
                            // focus. A tap elsewhere, or clearing the field, hides them.
                            if (bankFieldFocused) {
                                FieldDivider()
                                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Text(
                                        text = "Выберите платежную систему",
                                        fontFamily = Montserrat,
                                        fontSize = 16.sp,
                                        color = TextPrimaryDark
                                    )
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                        PaymentChip("VISA", selectedPaymentSystem == "VISA") { selectedPaymentSystem = "VISA" }
                                        PaymentChip("MasterCard", selectedPaymentSystem == "MasterCard") { selectedPaymentSystem = "MasterCard" }
                                        PaymentChip("Мир", selectedPaymentSystem == "Мир") { selectedPaymentSystem = "Мир" }
                                    }
                                }
                            }

                            FieldDivider()
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(
                                    text = "Выберите банк",
                                    fontFamily = Montserrat,
                                    fontSize = 16.sp,
                                    color = TextPrimaryDark
                                )
                            }
                        }

                        val filteredCategories = filteredBankCategories

                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 170.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            filteredCategories.forEach { categoryName ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp, horizontal = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = categoryName,
                                        fontFamily = Montserrat,
                                        fontSize = 16.sp,
                                        color = TextPrimaryDark,
                                        modifier = Modifier.weight(1f)
                                    )
                                    Icon(
                                        Icons.Default.Add,
                                        null,
                                        tint = Color(0xFF3A855F),
                                        modifier = Modifier.padding(end = 8.dp).clickable {
                                            // Adding a name that is already selected does nothing
                                            // and leaves hasUnsavedChanges unchanged.
                                            if (editableCategories.none { it.categoryName == categoryName }) {
                                                editableCategories.add(
                                                    CashbackSettingResponse(
                                                        categoryName = categoryName,
                                                        cashbackPercent = extractPercentValue(null),
                                                        cashbackAmount = extractAmountValue(null),
                                                        precisionLevel = "bank"
                                                    )
                                                )
                                                hasUnsavedChanges = true
                                            }
                                        }
                                    )
                                }
                            }
                        }

                        Text(
                            text = "Выбранные категории",
                            fontFamily = Montserrat,
                            fontSize = 14.sp,
                            color = TextSecondaryDark
                        )

                        // Each callback uses the index and category captured in this composition.
                        // Edits replace the entry by copying that captured category, and a delete
                        // removes by position. The list recomposes after each change, so the
                        // indices are read fresh every time.
                        editableCategories.forEachIndexed { index, category ->
                            EditCategoryRow(
                                category = category,
                                onPercentChange = {
                                    editableCategories[index] = category.copy(cashbackPercent = it)
                                    hasUnsavedChanges = true
                                },
                                onAmountChange = {
                                    editableCategories[index] = category.copy(cashbackAmount = it)
                                    hasUnsavedChanges = true
                                },
                                onDelete = {
                                    editableCategories.removeAt(index)
                                    hasUnsavedChanges = true
                                }
                            )
                        }

                        Text(
                            text = "Нет своей категории?",
                            fontFamily = Montserrat,
                            fontSize = 16.sp,
                            color = TextPrimaryDark,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .clickable { showDetectCategoriesSheet = true }
                        )
                        // card.userCardIds must not be empty, because first() throws on an empty
                        // list. Only the first id is edited here, while delete below uses all of
                        // them.
                        Button(
                            onClick = {
                                viewModel.saveCardEdits(
                                    userCardId = card.userCardIds.first(),
                                    cardName = cardName.ifBlank { card.cardName },
                                    cashbackPercent = 0.0,
                                    cashbackAmount = 0.0,
                                    categories = editableCategories.mapNotNull { category ->
                                        category.id.toIntOrNull()?.let {
                                            com.example.cashback.data.remote.response.CategoryOverrideResponse(
                                                categoryId = it,
                                                cashbackPercent = category.cashbackPercent,
                                                cashbackAmount = category.cashbackAmount
                                            )
                                        }
                                    },
                                    selectedBank = card.bankName,
                                    extractedCategories = bankCategories
                                ) {
                                    // Runs only when saveCardEdits calls back. The flag is cleared
                                    // first so that the closing hide() does not open the
                                    // unsaved-changes dialog.
                                    hasUnsavedChanges = false
                                    scope.launch {
                                        isSheetClosing = true
                                        sheetState.hide()
                                        onDismiss()
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            shape = RoundedCornerShape(18.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3A855F))
                        ) { Text("Сохранить", fontFamily = Montserrat) }

                        TextButton(onClick = { showDeleteConfirm = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            Text("Удалить", fontFamily = Montserrat, color = Color(0xFFD85D5D))
                        }
                    }
                }
            }
        }
    }

    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteUserCardsFromDb(
                        userCardIds = card.userCardIds,
                        screenshotIds = card.sourceScreenshotIds
                    ) {
                        // The dialog flag is cleared and the sheet closed only after the delete
                        // callback runs. If that callback never fires, the dialog stays open.
                        showDeleteConfirm = false
                        scope.launch {
                            isSheetClosing = true
                            sheetState.hide()
                            onDismiss()
                        }
                    }
                }) {}
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) {} },
            title = {},
            text = { Text("Точно ли вы хотите удалить карту ${card.cardName}?", color = Color(0xFFC3C2C2), fontFamily = Montserrat) },
            containerColor = FieldBackgroundDark
        )
    }

    if (showCloseConfirm) {
        AlertDialog(
            onDismissRequest = { showCloseConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showCloseConfirm = false
                    scope.launch {
                        // Confirming closes the sheet without saving, and the edits are discarded.
                        // The flag is set before hide() for the same reason as in dismissSheet.
                        isSheetClosing = true
                        sheetState.hide()
                        onDismiss()
                    }
                }) {}
            },
            dismissButton = { TextButton(onClick = { showCloseConfirm = false }) {} },
            title = {},
            text = {},
            containerColor = FieldBackgroundDark
        )
    }

    if (showDetectCategoriesSheet) {
        // This call sits in the composition body, so it runs again on every recomposition while
        // the detect sheet is visible.
        detectCategoriesViewModel.setBankCategories(bankCategories)
        DetectCategoriesBottomSheet(
            state = detectCategoriesState,
            onStateChanged = { newState -> detectCategoriesViewModel.onStateChanged(newState) },
            onAnalyze = { detectCategoriesViewModel.analyze() },
            onRemoveCategory = { category -> detectCategoriesViewModel.removeCategory(category) },
            onCategoriesDetected = { categories ->
                categories.forEach { category ->
                    if (editableCategories.none { it.categoryName == category }) {
                        editableCategories.add(
                            CashbackSettingResponse(
                                categoryName = category,
                                cashbackPercent = 0.0,
                                cashbackAmount = 0.0,
                                precisionLevel = "bank"
                            )
                        )
                    }
                }
                hasUnsavedChanges = true
                showDetectCategoriesSheet = false
            },
            onDetectPressed = { showDetectCategoriesSheet = false }
        )
    }

    // Turned off while a dialog or the detect sheet is open, so those handle back themselves.
    // Otherwise back goes through dismissSheet, and unsaved edits prompt for confirmation.
    BackHandler(enabled = !showDetectCategoriesSheet && !showCloseConfirm && !showDeleteConfirm) {
        dismissSheet()
    }
}
