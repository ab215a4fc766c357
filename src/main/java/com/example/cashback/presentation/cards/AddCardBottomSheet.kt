/*
 * Builds the add-card screen as a Compose modal bottom sheet. The screen has a bank field, a
 * card-name field, a category field with a percent field, removable category chips, and cancel and
 * save buttons, all backed by AddCardViewModel. The outer composable owns the sheet state and
 * vetoes any hide request until a close path sets allowHide. It also shows an unsaved-changes
 * dialog and swaps the form for a screenshot category-detection sheet. Text fields either draw
 * their suggestion card inline or publish it as a SuggestionsOverlayState, which the form draws
 * once on top of everything. Every close path sets allowHide before calling sheetState.hide() and
 * reports to the caller only after the hide finishes.
 */
package com.example.cashback.presentation.cards

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.cashback.R
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.ui.TestTags
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.AppError
import com.example.cashback.ui.theme.AppPrimary
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Coordinates three pieces of UI: the form sheet, the detection sheet that replaces it, and the
 * unsaved-changes alert. The form sheet and the detection sheet are never composed at the same
 * time because they hang off opposite values of one flag. onDismiss reaches the caller only
 * through a completed sheetState.hide(), and onSave is passed down to the content, which calls it
 * after its own hide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddCardBottomSheet(
    viewModel: AddCardViewModel,
    onDismiss: () -> Unit,
    onSave: (String, String, List<CategoryPercentItem>) -> Unit
) {
    // Gate read by the sheet's confirm callback. It stays false until a deliberate close path (no
    // unsaved changes, the alert's exit button, or a valid save in the content) sets it to true.
    var allowHide by remember { mutableStateOf(false) }
    // The confirm lambda below is captured once when the sheet state is created, so it reaches the
    // latest handleDismissRequest through this holder, which is reassigned on every recomposition.
    val dismissAction = remember { mutableStateOf<() -> Unit>({}) }
    // skipPartiallyExpanded makes the sheet either fully expanded or hidden, so Hidden is the only
    // value the callback has to screen.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true) { value ->
        // The sheet may only hide once the dismiss logic has allowed it
        if (value == SheetValue.Hidden && !allowHide) {
            // Runs the same logic as the back button. With unsaved changes the alert opens;
            // otherwise allowHide is set and a fresh hide is launched, which this callback then
            // lets through.
            dismissAction.value()
            // Returning false leaves the sheet expanded for this request.
            false
        } else {
            true
        }
    }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    // Each new UI state recomposes this function, which rebuilds handleDismissRequest so it checks
    // the current hasUnsavedChanges.
    val state by viewModel.uiState.collectAsState()
    // Shared with the percent field; picking a category calls requestFocus on it to move the
    // cursor there.
    val focusRequester = remember { FocusRequester() }
    // In this function these three flags are only reset, by the dismiss handler and the tap
    // modifier. The content receives setter lambdas for them.
    var bankExpanded by remember { mutableStateOf(false) }
    var cardExpanded by remember { mutableStateOf(false) }
    var categoryExpanded by remember { mutableStateOf(false) }

    var showAlert by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a plain delegate so the top-level helpers can flip
    // it; showDetectSheet reads and writes the same value.
    val isDetecting = remember { mutableStateOf(false) }
    var showDetectSheet by isDetecting

    // DetectCategoriesViewModel — same instance survives sheet open/close
    val appContainer = LocalAppContainer.current
    // The factory lambda runs only when no instance exists yet in the current ViewModelStoreOwner;
    // it wires in the screenshot repository from the app container.
    val detectVm: DetectCategoriesViewModel = viewModel {
        DetectCategoriesViewModel(
            screenshotRepository = appContainer.screenshotRepository
        )
    }
    val detectUiState by detectVm.uiState.collectAsState()

    // Keyed on Unit, so the disposal runs once, when this outer function leaves composition.
    // Because it lives here and not in the content, swapping to the detection sheet (which drops
    // the content) keeps the form's data.
    DisposableEffect(Unit) {
        onDispose {
            // Reset the form once the sheet leaves the composition
            viewModel.reset()
        }
    }

    // Asks for confirmation when there are unsaved changes, otherwise hides the sheet and dismisses
    val handleDismissRequest: () -> Unit = {
        focusManager.clearFocus()
        bankExpanded = false
        cardExpanded = false
        categoryExpanded = false
        if (state.hasUnsavedChanges) {
            // The sheet stays up and the alert's buttons decide what happens next.
            showAlert = true
        } else {
            // Set before hide() is launched; otherwise the confirm callback would veto the hide
            // and call back into this handler.
            allowHide = true
            // onDismiss waits for the hide animation, so the caller removes the sheet only after
            // it has slid away.
            scope.launch {
                sheetState.hide()
                onDismiss()
            }
        }
    }
    // Refreshed on every composition so the veto path in the sheet state runs the version that
    // closes over the current state.
    dismissAction.value = handleDismissRequest

    // Any tap inside the sheet that no field has consumed clears the focus and closes the dropdowns.
    val tapModifier = Modifier.pointerInput(Unit) {
        detectTapGestures(
            onTap = {
                focusManager.clearFocus()
                bankExpanded = false
                cardExpanded = false
                categoryExpanded = false
            }
        )
    }

    // While the detection sheet is up, this whole sheet leaves composition. State remembered
    // inside the content (menu flags, isSaving, overlay) starts fresh when it comes back, but the
    // view model's form values survive.
    if (!showDetectSheet) {
        // With gestures off and no drag handle, the sheet can't be dragged away. It closes through
        // onDismissRequest, the back handler or the buttons. Zero window insets hand inset
        // handling to the content's navigationBarsPadding.
        ModalBottomSheet(
            onDismissRequest = handleDismissRequest,
            sheetState = sheetState,
            sheetGesturesEnabled = false,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = AppBackgroundDark,
            dragHandle = null,
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
        ) {
            // This Box is the container that absorbs taps to clear focus.
            Box(modifier = tapModifier) {
                // Setters are passed as lambdas so the content can change this function's flags
                // without owning them.
                AddCardBottomSheetContent(
                    model = viewModel,
                    onDismiss = handleDismissRequest,
                    onSave = onSave,
                    focusManager = focusManager,
                    requester = focusRequester,
                    view = view,
                    scope = scope,
                    sheetState = sheetState,
                    uiState = { state }, // Pass a lambda that returns current state
                    showDetectSheet = { showDetectSheet = it },
                    bankExpanded = { bankExpanded = it },
                    cardExpanded = { cardExpanded = it },
                    categoryExpanded = { categoryExpanded = it },
                    allowHide = { allowHide = it }
                )

            }
        }
    }

    if (showDetectSheet) {
        // The lookup needs an exact bank key; a bank name missing from the catalog yields an empty
        // list.
        val bankCat = state.bankCatalog[state.selectedBank].orEmpty()
        // Called on every recomposition while the detection sheet shows, so the detection model
        // always holds the categories of the currently selected bank.
        detectVm.setBankCategories(bankCat)

        // Saving copies the detected items into the form and closes this sheet; dismissing only
        // closes it. Both paths reset the detection model.
        DetectCategoriesBottomSheet(
            state = detectUiState,
            onStateChange = { detectVm.onStateChanged(it) },
            onAnalyze = { detectVm.analyze() },
            onRemoveCategory = { detectVm.removeCategory(it) },
            onSave = { categories ->
                onCategoriesDetected(detectVm, viewModel, isDetecting, categories)
            },
            onDismiss = { onDetectDismissed(detectVm, isDetecting) }
        )
    }

    // Both buttons close the dialog. Only the confirm button sets allowHide and hides the sheet,
    // throwing away the typed data.
    if (showAlert) {
        AlertDialog(
            onDismissRequest = { showAlert = false },
            confirmButton = {
                TextButton(onClick = {
                    showAlert = false
                    allowHide = true
                    scope.launch {
                        // Hide first, then onDismiss, matching the order used by the dismiss
                        // handler.
                        sheetState.hide()
                        onDismiss()
                    }
                }) {
                    Text("Выйти без сохранения", color = AppError)
                }
            },
            dismissButton = {
                TextButton(onClick = { focusManager.clearFocus(); showAlert = false }) {
                    Text("Продолжить", color = AppPrimary)
                }
            },
            title = { Text("Несохранённые изменения") },
            text = { Text("Введённые данные будут потеряны.") },
            containerColor = FieldBackgroundDark
        )
    }

    // Disabled while the detection sheet shows so this handler doesn't take its back presses.
    // Otherwise a press first closes an open alert, and only a press with no alert runs the
    // dismiss check.
    BackHandler(enabled = !showDetectSheet) {
        if (showAlert) {
            showAlert = false
        } else {
            handleDismissRequest()
        }
    }
}

/**
 * Body of the add-card sheet: bank, card name, category with percent, the added categories and
 * the cancel/save row. Form values live in [model]; the helpers below this function act on them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddCardBottomSheetContent(
    model: AddCardViewModel,
    onDismiss: () -> Unit,
    onSave: (String, String, List<CategoryPercentItem>) -> Unit,
    focusManager: FocusManager,
    requester: FocusRequester,
    view: View,
    scope: CoroutineScope,
    sheetState: SheetState,
    uiState: () -> AddCardUiState,
    showDetectSheet: (Boolean) -> Unit,
    bankExpanded: (Boolean) -> Unit,
    cardExpanded: (Boolean) -> Unit,
    categoryExpanded: (Boolean) -> Unit,
    allowHide: (Boolean) -> Unit
) {
    // Wraps the latest state snapshot in a State so helpers that run later, such as the save
    // completion after the hide animation, read the newest values instead of those from the
    // composition that created the lambda.
    val stateHolder = rememberUpdatedState(uiState())
    val current = addCardState(stateHolder)
    // Whether each suggestion card was explicitly opened by typing. Focus alone can also show a
    // card through showSuggestionsOnFocus.
    val bankMenuExpanded = remember { mutableStateOf(false) }
    val categoryMenuExpanded = remember { mutableStateOf(false) }
    val percentFocused = remember { mutableStateOf(false) }
    // Local to this composable; onCheckBank flips it, and the tap handler then asks the parent to
    // show the detection sheet.
    val isDetecting = remember { mutableStateOf(false) }
    // Once a valid save starts this stays true, so the save button stays disabled while the sheet
    // hides.
    val isSaving = remember { mutableStateOf(false) }
    // Single overlay slot shared by the bank and category fields; at most one suggestion card is
    // drawn at a time.
    val suggestionsData = remember { mutableStateOf<SuggestionsOverlayState?>(null) }
    // Window bounds of the root Box. SuggestionsOverlay subtracts these from each field's window
    // bounds to place the card inside this Box.
    val anchor = remember { mutableStateOf<Rect?>(null) }
    // Case-insensitive substring match over catalog keys. For example, keys "North Bank" and
    // "South Bank" with the text "north" leave only "North Bank".
    val bankSuggestions = current.bankCatalog.keys.filter { it.contains(current.selectedBank, ignoreCase = true) }
    // Category suggestions use an exact lookup of the typed bank, so they stay empty until
    // selectedBank equals a catalog key, and are then narrowed by the typed category text.
    val categorySuggestions = current.bankCatalog[current.selectedBank].orEmpty()
        .filter { it.contains(current.selectedCategory, ignoreCase = true) }
    // A field may clear only the overlay it opened itself, as in the edit sheet.
    val overlayFor: (String) -> (SuggestionsOverlayState?) -> Unit = { tag ->
        { overlay ->
            if (overlay != null) suggestionsData.value = overlay
            else if (suggestionsOverlayState(suggestionsData)?.testTag == tag) suggestionsData.value = null
        }
    }

    // The overlay is drawn as the last child of this Box so it paints above the scrolling column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .testTag(TestTags.ADD_CARD_SHEET)
            .onGloballyPositioned { anchor.value = it.boundsInWindow() }
    ) {
        // Scrolls vertically so the form stays reachable when the keyboard shrinks the available
        // height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Добавить карту",
                    modifier = Modifier.testTag(TestTags.ADD_CARD_TITLE),
                    color = TextHeaderWhite,
                    style = CashbackTypography.headlineLarge.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat
                    )
                )
                // Detection needs a bank; onCheckBank reports the error otherwise.
                Row(
                    modifier = Modifier
                        .height(40.dp)
                        .clip(CircleShape)
                        .border(3.dp, OrangePrimary, CircleShape)
                        .clickable {
                            // Must run before the check below: it sets isDetecting only when a
                            // bank is filled in, and otherwise stores an error message.
                            onCheckBank(model, stateHolder, isDetecting)
                            // Raising the parent's flag removes this sheet and shows the detection
                            // sheet in its place.
                            if (isDetecting.value) showDetectSheet(true)
                        }
                        .padding(horizontal = 14.dp)
                        .testTag(TestTags.ADD_CARD_SCAN_BUTTON),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_scan),
                        contentDescription = "Загрузить скрин",
                        modifier = Modifier.size(20.dp),
                        tint = TextHeaderWhite
                    )
                    Text(
                        text = "Загрузить скрин",
                        color = TextHeaderWhite,
                        style = CashbackTypography.bodyMedium.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Montserrat
                        )
                    )
                }
            }

            // Typing updates the model and opens the card only for non-empty text; clearing the
            // field closes it.
            SuggestionsDropdown(
                value = current.selectedBank,
                onValueChange = {
                    model.onBankChanged(it)
                    setBankMenuExpanded(bankMenuExpanded, it.isNotEmpty())
                },
                suggestions = bankSuggestions,
                showSuggestions = bankMenuExpanded.value,
                onSuggestionClick = { onBankPicked(model, focusManager, bankMenuExpanded, it) },
                onDismissSuggestions = { setBankMenuExpanded(bankMenuExpanded, false) },
                placeholder = "Выберите банк",
                bgTextFieldColor = FieldBackgroundDark,
                textColor = TextHeaderWhite,
                placeholderColor = TextHeaderWhite,
                cursorColor = Color(0xFF383435),
                suggestionsBgColor = Color(0xFFE8E8E8),
                suggestionTextColor = Color(0xFF282424),
                isLightField = false,
                fieldTestTag = TestTags.ADD_CARD_BANK_FIELD,
                suggestionTestTag = TestTags.ADD_CARD_BANK_SUGGESTION,
                showSuggestionsOnFocus = true,
                focusedBgColor = Color.White,
                focusedTextColor = Color(0xFF383435),
                focusedPlaceholderColor = Color(0xFF383435).copy(alpha = 0.5f),
                onOverlayChange = overlayFor(TestTags.ADD_CARD_BANK_SUGGESTION)
            )

            // Given no suggestions, so shouldShowDropdown is always false here and no card is ever
            // drawn for the card name.
            SuggestionsDropdown(
                value = current.cardName,
                onValueChange = { model.onCardNameChanged(it) },
                suggestions = emptyList(),
                showSuggestions = false,
                onSuggestionClick = { model.onCardNameChanged(it) },
                onDismissSuggestions = {},
                placeholder = "Название карты",
                bgTextFieldColor = FieldBackgroundDark,
                textColor = TextHeaderWhite,
                placeholderColor = TextHeaderWhite,
                cursorColor = Color(0xFF383435),
                suggestionsBgColor = Color(0xFFE8E8E8),
                suggestionTextColor = Color(0xFF282424),
                isLightField = false,
                fieldTestTag = TestTags.ADD_CARD_CARD_FIELD,
                focusedBgColor = Color.White,
                focusedTextColor = Color(0xFF383435),
                focusedPlaceholderColor = Color(0xFF383435).copy(alpha = 0.5f)
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the category field take all width left beside the fixed 64dp
                // percent box.
                Box(modifier = Modifier.weight(1f)) {
                    // Typing a category works like the bank field; picking one also moves focus to
                    // the percent field.
                    SuggestionsDropdown(
                        value = current.selectedCategory,
                        onValueChange = {
                            model.onCategoryChanged(it)
                            setCategoryMenuExpanded(categoryMenuExpanded, it.isNotEmpty())
                        },
                        suggestions = categorySuggestions,
                        showSuggestions = categoryMenuExpanded.value,
                        onSuggestionClick = { onCategoryPicked(model, scope, categoryMenuExpanded, requester, it) },
                        onDismissSuggestions = { setCategoryMenuExpanded(categoryMenuExpanded, false) },
                        placeholder = "Выберите категорию",
                        bgTextFieldColor = FieldBackgroundDark,
                        textColor = TextHeaderWhite,
                        placeholderColor = TextHeaderWhite,
                        cursorColor = Color(0xFF383435),
                        suggestionsBgColor = Color(0xFFE8E8E8),
                        suggestionTextColor = Color(0xFF282424),
                        isLightField = false,
                        fieldTestTag = TestTags.ADD_CARD_CATEGORY_FIELD,
                        suggestionTestTag = TestTags.ADD_CARD_CATEGORY_SUGGESTION,
                        showSuggestionsOnFocus = true,
                        focusedBgColor = Color.White,
                        focusedTextColor = Color(0xFF383435),
                        focusedPlaceholderColor = Color(0xFF383435).copy(alpha = 0.5f),
                        onOverlayChange = overlayFor(TestTags.ADD_CARD_CATEGORY_SUGGESTION)
                    )
                }
                // Number keyboard type only changes the keyboard shown; what text is accepted
                // depends on model.onPercentChanged.
                BasicTextField(
                    value = current.percentText,
                    onValueChange = { model.onPercentChanged(it) },
                    modifier = Modifier
                        .focusRequester(requester)
                        .width(64.dp)
                        .height(56.dp)
                        .onFocusChanged { setFieldFocused(percentFocused, it.isFocused) }
                        .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                        .testTag(TestTags.ADD_CARD_PERCENT_BOX),
                    textStyle = CashbackTypography.bodyMedium.copy(
                        color = TextHeaderWhite,
                        fontSize = 16.sp,
                        fontFamily = Montserrat,
                        textAlign = TextAlign.Center
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    cursorBrush = SolidColor(TextHeaderWhite),
                    decorationBox = { innerTextField ->
                        innerTextFieldBox(Color(0xFFC3C2C2), stateHolder, percentFocused, innerTextField)
                    }
                )
            }

            // Shows whatever message the model holds, including the ones set by onCheckBank and
            // onSaveClick.
            current.errorMessage?.let { error ->
                Text(text = error, color = Color(0xFFFF5252), fontSize = 12.sp, fontFamily = Montserrat)
            }

            // addCategory reports success as a Boolean; focus is cleared only on success, so after
            // a rejected entry the cursor stays where the user was typing.
            Button(
                onClick = { if (model.addCategory()) focusManager.clearFocus() },
                modifier = Modifier
                    .align(Alignment.End)
                    .height(44.dp)
                    .testTag(TestTags.ADD_CARD_ADD_CATEGORY_BUTTON),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = PurpleSecondary)
            ) {
                Text("+")
            }

            // The chip row is left out entirely when no categories have been added.
            if (current.addedCategories.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each chip's remove action passes the exact item to the model.
                    current.addedCategories.forEach { item ->
                        CategoryChip(item.category, item.percent) { model.removeCategory(item) }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                // Cancel goes through the same dismiss handler as back, so unsaved changes still
                // trigger the alert.
                OutlinedButton(
                    onClick = { onDismiss() },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                        .testTag(TestTags.ADD_CARD_CANCEL_BUTTON),
                    shape = CircleShape,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = TextHeaderWhite),
                    border = BorderStroke(2.dp, OrangePrimary),
                    content = EditCardBottomSheetLambdas.CancelButtonText
                )
                // onSaveClick validates first. Only a passing form disables this button and starts
                // the hide.
                Button(
                    onClick = { onSaveClick(model, scope, stateHolder, isSaving, sheetState, onSave, allowHide) },
                    enabled = !isSaving.value,
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                        .testTag(TestTags.ADD_CARD_SAVE_BUTTON),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = PurpleSecondary),
                    content = EditCardBottomSheetLambdas.SaveButtonText
                )
            }
        }

        // Drawn only while a field has published an overlay; SuggestionsOverlay itself draws
        // nothing until the root bounds are known.
        suggestionsOverlayState(suggestionsData)?.let { SuggestionsOverlay(it, anchorBounds(anchor)) }
    }
}

/**
 * Thin readers and writers around MutableState values; each write recomposes whatever reads that
 * state.
 */
private fun suggestionsOverlayState(
    suggestionsData: MutableState<SuggestionsOverlayState?>,
): SuggestionsOverlayState? = suggestionsData.value

private fun anchorBounds(anchor: MutableState<Rect?>): Rect? = anchor.value

private fun addCardState(uiState: State<AddCardUiState>): AddCardUiState = uiState.value

/**
 * The bank field's showSuggestions reads this flag, so writing it shows or hides that card on the
 * next recomposition.
 */
private fun setBankMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Same role as the bank setter, for the category field's card.
 */
private fun setCategoryMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Only flips the flag; callers decide what else happens, such as raising the parent's detection
 * flag.
 */
private fun setDetecting(state: MutableState<Boolean>, detecting: Boolean) {
    state.value = detecting
}

/**
 * The save button's enabled state reads this flag.
 */
private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

/**
 * Read by onSheetDismissRequest to tell whether the first dismiss request has already been
 * handled.
 */
private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Commits the chosen bank, closes the card and clears focus, which also hides the keyboard.
 */
private fun onBankPicked(
    model: AddCardViewModel,
    focusManager: FocusManager,
    bankMenuExpanded: MutableState<Boolean>,
    bank: String,
) {
    model.onBankSelected(bank)
    setBankMenuExpanded(bankMenuExpanded, false)
    focusManager.clearFocus()
}

/**
 * Stores the chosen category and closes its card before handing focus to the percent field.
 */
private fun onCategoryPicked(
    model: AddCardViewModel,
    scope: CoroutineScope,
    categoryMenuExpanded: MutableState<Boolean>,
    percentFocusRequester: FocusRequester,
    cat: String,
) {
    model.onCategoryChanged(cat)
    setCategoryMenuExpanded(categoryMenuExpanded, false)
    // Moves focus on to the percent field once a category is chosen.
    scope.launch { percentFocusRequester.requestFocus() }
}

/**
 * Read by the percent decoration to decide whether the "%" hint shows.
 */
private fun isFieldFocused(isFocused: MutableState<Boolean>): Boolean = isFocused.value

private fun setFieldFocused(isFocused: MutableState<Boolean>, value: Boolean) {
    isFocused.value = value
}

/**
 * Decoration for the percent field: centres the inner text field and lays the hint under it.
 */
@Composable
private fun innerTextFieldBox(
    hintColor: Color,
    uiState: State<AddCardUiState>,
    isFocused: MutableState<Boolean>,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Shows a "%" placeholder while the field is empty and unfocused.
        if (addCardState(uiState).percentText.isEmpty() && !isFieldFocused(isFocused)) {
            // For example, an empty unfocused field shows "%", and focusing it hides the hint even
            // before any digit is typed.
            Text(
                "%",
                style = CashbackTypography.bodyMedium.copy(
                    color = hintColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Montserrat,
                ),
            )
        }
        // Called after the hint so the editable text is drawn above it in the Box.
        innerTextField()
    }
}

/**
 * Gate for the scan button. isBlank treats whitespace-only input as missing, so a bank of spaces
 * gets the error too.
 */
private fun onCheckBank(
    model: AddCardViewModel,
    uiState: State<AddCardUiState>,
    isDetecting: MutableState<Boolean>,
) {
    if (addCardState(uiState).selectedBank.isBlank()) {
        model.setError("Сначала выберите банк!")
    } else {
        model.clearError()
        setDetecting(isDetecting, true)
    }
}

/**
 * Validates in a fixed order: bank and card name first, then at least one category. For example, a
 * bank with a blank card name gets the first message even if no categories were added.
 */
private fun onSaveClick(
    model: AddCardViewModel,
    scope: CoroutineScope,
    uiState: State<AddCardUiState>,
    isSaving: MutableState<Boolean>,
    sheetState: SheetState,
    onSave: (String, String, List<CategoryPercentItem>) -> Unit,
    allowHide: (Boolean) -> Unit,
) {
    if (addCardState(uiState).selectedBank.isBlank() || addCardState(uiState).cardName.isBlank()) {
        model.setError("Заполните банк и название карты!")
    } else if (addCardState(uiState).addedCategories.isEmpty()) {
        model.setError("Добавьте хотя бы одну категорию!")
    } else {
        // Past this point the button is disabled, so repeated taps can't start a second hide or a
        // second save.
        setSaving(isSaving, true)
        // Set before hide(), so the sheet's confirm callback lets this hide through.
        allowHide(true)
        // The card is handed over only after the sheet has finished hiding.
        scope.launch { sheetState.hide() }
            .invokeOnCompletion {
                // invokeOnCompletion also fires when the hide coroutine is cancelled. The
                // visibility check makes sure onSave runs only if the sheet really ended hidden,
                // and the values are read from the state at that moment.
                if (!sheetState.isVisible) {
                    onSave(
                        addCardState(uiState).selectedBank,
                        addCardState(uiState).cardName,
                        addCardState(uiState).addedCategories.toList(),
                    )
                }
            }
    }
}

/**
 * Feeds each detected item to the form one at a time through addCategoryItem, then closes the
 * detection sheet.
 */
private fun onCategoriesDetected(
    model: DetectCategoriesViewModel,
    addCardModel: AddCardViewModel,
    isDetecting: MutableState<Boolean>,
    categories: List<CategoryPercentItem>,
) {
    categories.forEach { addCardModel.addCategoryItem(it) }
    setDetecting(isDetecting, false)
    // Resetting after the copy means the next scan starts from an empty detection state.
    model.reset()
}

/**
 * Closing without saving adds nothing to the form but still resets the detection model.
 */
private fun onDetectDismissed(model: DetectCategoriesViewModel, isDetecting: MutableState<Boolean>) {
    setDetecting(isDetecting, false)
    model.reset()
}

/**
 * Close path that marks the sheet closed, blocks the save button, and lets the hide through before
 * reporting onDismiss.
 */
private fun onDismissSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
    sheetOpen: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    onDismiss: () -> Unit,
    allowHide: (Boolean) -> Unit,
) {
    // The order matters: allowHide must be set before hide() is launched, for the same reason as
    // on the save path.
    setSheetOpen(sheetOpen, false)
    setSaving(isSaving, true)
    allowHide(true)
    scope.launch { sheetState.hide() }
        .invokeOnCompletion {
            // As on the save path, onDismiss runs only if the hide actually left the sheet
            // invisible.
            if (!sheetState.isVisible) onDismiss()
        }
}

/**
 * The first request while the flag is true only clears the flag; a request arriving after that
 * calls onDismiss.
 */
private fun onSheetDismissRequest(sheetOpen: MutableState<Boolean>, onDismiss: () -> Unit) {
    if (isSheetOpen(sheetOpen)) setSheetOpen(sheetOpen, false) else onDismiss()
}

/**
 * Single-line text field with an optional suggestion card. The card shows only while the keyboard
 * is up, the caller or focus asks for it, and there is at least one suggestion. It is drawn either
 * inline below the field or handed to onOverlayChange.
 */
@Composable
fun SuggestionsDropdown(
    value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<String>,
    showSuggestions: Boolean,
    onSuggestionClick: (String) -> Unit,
    onDismissSuggestions: () -> Unit,
    placeholder: String,
    bgTextFieldColor: Color,
    textColor: Color,
    placeholderColor: Color,
    cursorColor: Color,
    suggestionsBgColor: Color,
    suggestionTextColor: Color,
    isLightField: Boolean,
    fieldTestTag: String = "",
    suggestionTestTag: String = "",
    showSuggestionsOnFocus: Boolean = false,
    focusedBgColor: Color? = null,
    focusedTextColor: Color? = null,
    focusedPlaceholderColor: Color? = null,
    /** When non-null, the dropdown state is published to this callback instead of being drawn inline.
     *  Pass null to draw the dropdown inside this composable. */
    onOverlayChange: ((SuggestionsOverlayState?) -> Unit)? = null,
) {
    // Tracked here because focus drives the colour swap and the showSuggestionsOnFocus path.
    var isFieldFocused by remember { mutableStateOf(false) }
    // Size of the text field, captured via onSizeChanged.
    // onGloballyPositioned del campo captura la ancla real para el overlay.
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }
    // Window bounds of the field. The overlay path publishes nothing until this is known.
    var fieldInWindow by remember { mutableStateOf<Rect?>(null) }

    // Focused colours apply only when the caller supplies them; a null focused colour keeps the
    // normal one while focused.
    val effectiveBgColor = if (isFieldFocused && focusedBgColor != null) focusedBgColor else bgTextFieldColor
    val effectiveTextColor = if (isFieldFocused && focusedTextColor != null) focusedTextColor else textColor
    val effectivePlaceholderColor = if (isFieldFocused && focusedPlaceholderColor != null) focusedPlaceholderColor else placeholderColor

    val focusManager = LocalFocusManager.current
    // Keyboard/suggestions presence (used for the overlay branch to derive visibility too).
    val density = LocalDensity.current
    // Bottom IME inset in pixels; it is zero while the keyboard is hidden.
    val imeHeight = WindowInsets.ime.getBottom(density)
    // For example, a focused bank field with showSuggestionsOnFocus, the keyboard up and three
    // matches shows the card; hiding the keyboard drops it even if focus remains.
    val shouldShowDropdown =
        imeHeight > 0 &&
            (showSuggestions || (isFieldFocused && showSuggestionsOnFocus)) &&
            suggestions.isNotEmpty()
    // Inline card width; a 600px field at density 2 gives 300dp.
    val fieldWidthDp = with(density) { fieldSize.width.toDp() }
    // Capped list of at most 5 suggestions, recomputed only when suggestions change.
    val cappedSuggestions = remember(suggestions) { suggestions.take(5) }

    // Publish overlay state to the parent whenever the dropdown should be visible.
    // También si el teclado se cerró (imeHeight == 0), publicar null para ocultar inmediatamente.
    if (onOverlayChange != null) {
        // Relaunches whenever visibility, anchor bounds, the capped list or the text change, and
        // each run publishes exactly once. Published clicks clear focus before forwarding, like
        // the inline card.
        LaunchedEffect(shouldShowDropdown, fieldInWindow, cappedSuggestions, value) {
            onOverlayChange(
                if (shouldShowDropdown && fieldInWindow != null) {
                    SuggestionsOverlayState(
                        bounds = fieldInWindow!!,
                        suggestions = cappedSuggestions,
                        bgColor = suggestionsBgColor,
                        textColor = suggestionTextColor,
                        testTag = suggestionTestTag,
                        onSuggestionClick = { selected ->
                            focusManager.clearFocus()
                            onSuggestionClick(selected)
                        },
                    )
                } else null,
            )
        }
        // Publishes null when the field leaves composition. With the form's overlayFor setter,
        // this clears the slot only if the overlay there belongs to this field.
        DisposableEffect(Unit) {
            onDispose { onOverlayChange(null) }
        }
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        val fieldModifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { state ->
                isFieldFocused = state.isFocused
                // Losing focus asks the caller to close its card; in the form this resets the
                // explicit-open flag.
                if (!state.isFocused) onDismissSuggestions()
            }
            .onSizeChanged { fieldSize = it }
            .onGloballyPositioned { coords ->
                fieldInWindow = coords.boundsInWindow()
            }
            .then(if (fieldTestTag.isNotEmpty()) Modifier.testTag(fieldTestTag) else Modifier)
        // Text colour follows focus through effectiveTextColor, so the typed text stays readable
        // on the lighter focused background.
        val textStyle = CashbackTypography.bodyMedium.copy(
            color = effectiveTextColor,
            fontSize = 16.sp,
            fontFamily = Montserrat,
        )
        // Container colours are set to the same effective colour for every state, and the
        // indicator colours are transparent, so no underline is drawn.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = fieldModifier,
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { innerTextField ->
                TextFieldDefaults.DecorationBox(
                    value = value,
                    visualTransformation = VisualTransformation.None,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = true,
                    interactionSource = remember { MutableInteractionSource() },
                    placeholder = { Text(placeholder, color = effectivePlaceholderColor) },
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = effectiveBgColor,
                        unfocusedContainerColor = effectiveBgColor,
                        disabledContainerColor = effectiveBgColor,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    shape = RoundedCornerShape(20.dp),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 14.dp),
                )
            },
        )

        // Fallback: dropdown contained inline (used when onOverlayChange is null).
        if (shouldShowDropdown && onOverlayChange == null) {
            // fieldSize holds the full field size, so its height places the card below the
            // field with a 4dp gap. For example, a 112px field at density 2 gives 112 + 8 = 120px.
            val dropdownModifier = Modifier
                .overlayBelow(yOffsetPx = fieldSize.height + with(density) { 4.dp.roundToPx() })
                .width(fieldWidthDp)
                .zIndex(1f)
            // zIndex(1f) lifts the card above later siblings in this Box.
            Card(
                modifier = dropdownModifier,
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = suggestionsBgColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Dividers go only before items after the first, so five suggestions get four
                    // dividers.
                    cappedSuggestions.forEachIndexed { index, suggestion ->
                        if (index > 0) {
                            HorizontalDivider(
                                thickness = 1.dp,
                                modifier = Modifier.padding(horizontal = 12.dp),
                            )
                        }
                        Text(
                            text = suggestion,
                            color = suggestionTextColor,
                            fontSize = 18.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Focus is cleared first, so the field's focus handler closes
                                    // the card before the choice is reported.
                                    focusManager.clearFocus()
                                    onSuggestionClick(suggestion)
                                }
                                .then(if (suggestionTestTag.isNotEmpty()) Modifier.testTag(suggestionTestTag) else Modifier)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

// Helpers for the suggestions dropdown: small state accessors for its expanded flag,
// size and anchor bounds, the focus-change handler, the decorated text field box,
// and the card content that lists the suggestions.

@Composable
private fun ColumnScope.SuggestionsCardContent(
    textColor: Color, testTag: String,
    onSuggestionClick: (String) -> Unit,
    list: List<String>,
    manager: FocusManager
) {
    // Picking a suggestion closes the keyboard before reporting the choice
    SuggestionsList(list, textColor, testTag) { suggestion ->
        manager.clearFocus()
        onSuggestionClick(suggestion)
    }
}

/**
 * Alternative field decoration: a rounded background with padding, and a placeholder that depends
 * on the expanded flag rather than on focus state.
 */
@Composable
private fun DropdownDecoration(
    backgroundColor: Color,
    value: String, placeholder: String, textColor: Color,
    expanded: MutableState<Boolean>,
    innerTextField: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor, RoundedCornerShape(20.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Placeholder shows only while the field is empty and not focused
        if (value.isEmpty() && !expanded.value) {
            Text(
                text = placeholder,
                style = CashbackTypography.bodyMedium.copy(fontSize = 16.sp, fontFamily = Montserrat),
                color = textColor
            )
        }
        innerTextField()
    }
}

/**
 * Accessors for the open flag, measured size and anchor rectangle of a suggestion card.
 */
private fun isSuggestionsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSuggestionsOpen(
    state: MutableState<Boolean>,
    open: Boolean
) {
    state.value = open
}

private fun setDropdownSize(
    state: MutableState<IntSize>,
    size: IntSize
) {
    state.value = size
}

private fun dropdownSize(state: MutableState<IntSize>): IntSize = state.value

private fun dropdownAnchorBounds(state: MutableState<Rect>): Rect = state.value

/**
 * Keeps the open flag equal to focus. Losing focus sets it to false and then calls onUnfocused, so
 * the callback already sees the card closed.
 */
private fun handleFocusChange(
    onUnfocused: () -> Unit,
    expandedState: MutableState<Boolean>,
    focusState: FocusState
) {
    setSuggestionsOpen(expandedState, focusState.isFocused)
    if (!focusState.isFocused) {
        onUnfocused()
    }
}

/**
 * Draws a published suggestion card just below its field, positioned relative to the root Box
 * whose window bounds are passed in.
 */
@Composable
fun SuggestionsOverlay(
    state: SuggestionsOverlayState,
    rootBounds: Rect?
) {
    // Nothing is drawn until the root has reported its position.
    if (rootBounds == null) return
    val density = LocalDensity.current
    // Window coordinates are turned into offsets inside the root. For example, a field with left
    // 30, bottom 400 and right 630 px under a root at left 0, top 100, at density 2, gives x 15dp,
    // y 150dp plus a 4dp gap, and width 300dp.
    val yPx = (state.bounds.bottom - rootBounds.top).roundToInt()
    val xPx = (state.bounds.left - rootBounds.left).roundToInt()
    val widthDp = with(density) { (state.bounds.right - state.bounds.left).toDp() }
    val xDp = with(density) { xPx.toDp() }
    val yDp = with(density) { yPx.toDp() }
    // zIndex(10f) keeps the card above the form content it overlaps.
    Card(
        modifier = Modifier
            .offset(x = xDp, y = yDp + 4.dp)
            .width(widthDp)
            .zIndex(10f),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = state.bgColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Click handling comes from the published state, so whatever the field wrapped into
        // onSuggestionClick runs here.
        SuggestionsList(
            state.suggestions,
            state.textColor,
            state.testTag,
            state.onSuggestionClick
        )
    }
}

// Draws the content shifted down by yOffsetPx while taking up no layout space itself.
private fun Modifier.overlayBelow(yOffsetPx: Int): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // Reporting a 0x0 size leaves the parent's layout unchanged, while the child is still placed
    // at its measured size.
    layout(0, 0) {
        // Placed at x 0 and the given y, so the content lines up with the parent's left edge below
        // the field.
        placeable.place(0, yOffsetPx)
    }
}

/**
 * Pill showing a category with its percent and a remove glyph; its colours depend on whether the
 * category counts as universal.
 */
@Composable
fun CategoryChip(
    category: String,
    percent: Int,
    onRemove: () -> Unit
) {
    // The name is normalized before the check, so the colour depends on what
    // CategoryMatcher.isUniversal returns for the normalized form.
    val isUniversal = CategoryMatcher.isUniversal(CategoryMatcher.normalize(category))
    val isCustom = !isUniversal
    // Non-universal categories get the orange fill with dark text; universal ones get a dark grey
    // fill with white text.
    Surface(
        modifier = Modifier.wrapContentSize(),
        shape = CircleShape,
        color = if (isCustom) OrangePrimary else Color(0xFF4A4646)
    ) {
        Row(
            modifier = Modifier.padding(start = 7.dp, top = 3.dp, end = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Renders, for example, category "Cafe" with percent 5 as "Cafe 5%".
            Text(
                "$category $percent%",
                color = if (isCustom) Color(0xFF272323) else TextHeaderWhite,
                style = CashbackTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Montserrat)
            )
            // Only this glyph is clickable, so a tap elsewhere on the chip does not remove it.
            Text(
                "\u2715",
                color = if (isCustom) Color(0xFF272323) else TextHeaderWhite,
                style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = Montserrat),
                modifier = Modifier.clickable { onRemove() }
            )
        }
    }
}
