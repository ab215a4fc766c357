/*
 * Shows a modal bottom sheet for editing one grouped card, where the user adds categories from the
 * bank's catalog with a percent, removes or clears them, imports categories detected from a
 * screenshot, deletes the card, or saves. EditCardBottomSheet owns the state: an editable copy of
 * card.categories, the field texts, the error text and the dialog flags. It hands these to
 * EditCardBottomSheetContent as MutableState objects, and the content's buttons call the private
 * handlers below, which write back into the same states. Each close path in EditCardBottomSheet
 * follows one order: raise the closing flag, await sheetState.hide(), then call onDismiss. While
 * the flag is down, confirmValueChange vetoes any hide and routes it to dismissSheet, which asks
 * for confirmation when categories changed. The file also keeps file-level state and helpers
 * (isProcessing, dismissAttemptHandler, handleDismissAttempt and small read/set wrappers) that
 * repeat the hide-then-dismiss order on module-wide variables.
 */
package com.example.cashback.presentation.cards

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.cashback.R
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.response.CashbackSettingResponse
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.presentation.components.KeyboardOverlayForSheet
import com.example.cashback.presentation.shop.getBankLogoRes
import com.example.cashback.ui.testColor
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.DangerRed
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.FieldPlaceholderDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite
import com.example.cashback.ui.theme.TextPrimaryDark
import com.example.cashback.ui.theme.TextSecondaryDark
import kotlinx.coroutines.CoroutineScope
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
    // Closing flag read by confirmValueChange. It is also passed to the content as isSaving, so
    // onSaveClick raises this same flag before it hides the sheet.
    val sheetClosing = remember { mutableStateOf(false) }
    var isSheetClosing by sheetClosing
    // Starts as a no-op and is replaced on each composition. confirmValueChange goes through this
    // state because dismissSheet is declared further down and cannot be named inside the lambda
    // below.
    var latestDismissSheet by remember { mutableStateOf<() -> Unit>({}) }
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { newValue ->
            // A hide request that did not come from the dismiss handler is routed through it instead.
            val shouldDismiss = newValue == SheetValue.Hidden
            if (!shouldDismiss || isSheetClosing) {
                // Any target other than Hidden, such as Expanded, is accepted. Hidden is accepted
                // only after a close path has set isSheetClosing to true.
                true
            } else {
                // Returning false keeps the sheet on screen. The dismiss handler then either opens
                // the discard dialog or raises the flag and hides again, and that second hide is
                // accepted.
                latestDismissSheet.invoke()
                false
            }
        }
    )
    // Coroutines launched here are cancelled when this composable leaves composition, so a pending
    // hide and the onDismiss after it may not run.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    // Passed as a MutableState so the content's delete button can set it, while this composable
    // reads it through showDeleteConfirm.
    val deleteDialogState = remember { mutableStateOf(false) }
    var showDeleteConfirm by deleteDialogState
    var showCloseConfirm by remember { mutableStateOf(false) }
    // Set to true by add, chip removal, clear and the detection merge. It decides both whether
    // closing asks for confirmation and whether save validates the list and calls updateCard.
    val categoriesChanged = remember { mutableStateOf(false) }
    var hasUnsavedChanges by categoriesChanged
    // Working copy of the categories. Edits change only this list, and card.categories stays as it
    // was unless save sends the list.
    val editableCategories = remember { mutableStateListOf<CashbackSettingResponse>() }
    // Runs after the first composition, so the list is empty for one frame. When a different card
    // is passed, the list is refilled and any local edits are dropped.
    LaunchedEffect(card) {
        editableCategories.clear()
        editableCategories.addAll(card.categories)
    }
    val categoryText = remember { mutableStateOf("") }
    // True only while the category field holds typed text. It gates the suggestion list, and
    // picking a suggestion or tapping outside sets it back to false.
    val hasCategoryInput = remember { mutableStateOf(false) }
    val cardError = remember { mutableStateOf<String?>(null) }
    val amountText = remember { mutableStateOf("") }
    // The scan button sets this to true, which swaps the edit sheet for the detection sheet.
    // onDetected and onDetectDismissed set it back to false.
    val scanRequested = remember { mutableStateOf(false) }
    var showDetectCategoriesSheet by scanRequested
    // Lets picking a suggestion move focus straight to the percent field.
    val amountFocusRequester = remember { FocusRequester() }
    val appContainer = LocalAppContainer.current
    // The factory lambda runs only when the current ViewModelStoreOwner has no instance yet. Its
    // state is cleared by reset in onDetected and onDetectDismissed, not by this sheet leaving
    // composition.
    val detectCategoriesViewModel: DetectCategoriesViewModel = viewModel {
        DetectCategoriesViewModel(appContainer.screenshotRepository)
    }
    val detectCategoriesState by detectCategoriesViewModel.uiState.collectAsState()
    // A bank name missing from the catalog gives an empty list. Then no suggestions appear and
    // every add attempt ends in the no-such-category error.
    val bankCategories = bankCatalog[card.bankName].orEmpty()
    // contains("") is true, so an empty category field lists every category of the bank.
    val filteredBankCategories = bankCategories.filter { it.contains(categoryText.value, ignoreCase = true) }
    // Single close entry for the close icon, Cancel, scrim taps, back presses and vetoed hides.
    // With unsaved changes it only opens the discard dialog.
    val dismissSheet: () -> Unit = {
        if (hasUnsavedChanges) {
            showCloseConfirm = true
        } else {
            // hide() suspends until the hide animation ends, so onDismiss runs only once the sheet
            // is off screen. If the coroutine is cancelled during hide, onDismiss is never
            // reached.
            scope.launch {
                isSheetClosing = true
                sheetState.hide()
                onDismiss()
            }
        }
    }
    // Reassigned on every composition so latestDismissSheet always points at the current dismissSheet.
    latestDismissSheet = dismissSheet
    // Keyed on Unit, so the tap detector is installed once. Tapping anywhere in the sheet drops
    // keyboard focus.
    val rootTapModifier = Modifier.pointerInput(Unit) {
        detectTapGestures(onTap = {
            focusManager.clearFocus()
        })
    }
    // While detection runs, this whole sheet leaves composition. State remembered inside the
    // content (suggestion overlay, percent focus, scroll position) is lost, but the states
    // remembered above survive and return when scanRequested goes false.
    if (!showDetectCategoriesSheet) {
        // With sheetGesturesEnabled false, dragging cannot hide the sheet. The zero
        // contentWindowInsets leave inset handling to the navigationBarsPadding inside the
        // content.
        ModalBottomSheet(
            onDismissRequest = dismissSheet,
            sheetState = sheetState,
            sheetGesturesEnabled = false,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = AppBackgroundDark,
            dragHandle = null,
            contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
        ) {
            // The sheet takes 97% of the available height, e.g. 776 px of 800. rootTapModifier is
            // attached here so a tap anywhere in the sheet clears focus.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.97f)
                    .then(rootTapModifier)
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) makes the content fill the column. The close icon and Cancel get
                    // dismissSheet, so they ask for confirmation. onDismissRequest is the raw
                    // onDismiss, which onSaveClick calls only after it has hidden the sheet
                    // itself.
                    EditCardBottomSheetContent(
                        modifier = Modifier.weight(1f),
                        manager = focusManager,
                        view = view,
                        onDismiss = dismissSheet,
                        bankCategories = bankCategories,
                        card = card,
                        categoryList = editableCategories,
                        showDeleteDialog = deleteDialogState,
                        categorySuggestions = filteredBankCategories,
                        scope = scope,
                        categoryText = categoryText,
                        hasCategoryInput = hasCategoryInput,
                        cardError = cardError,
                        amountFocusRequester = amountFocusRequester,
                        amountText = amountText,
                        categoriesChanged = categoriesChanged,
                        scanRequested = scanRequested,
                        viewModel = viewModel,
                        sheetState = sheetState,
                        onDismissRequest = onDismiss,
                        isSaving = sheetClosing
                    )
                }
            }
        }
    }

    // Delete confirmation. The confirm button asks CardsViewModel to delete, and the dialog stays
    // open until the view model invokes the trailing callback.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteCard(
                        cardId = card.cardId
                    ) {
                        // The callback closes the dialog, then raises the closing flag before hide
                        // so confirmValueChange lets Hidden through instead of rerouting to
                        // dismissSheet.
                        showDeleteConfirm = false
                        scope.launch {
                            isSheetClosing = true
                            sheetState.hide()
                            onDismiss()
                        }
                    }
                }, content = EditCardBottomSheetLambdas.ConfirmDeleteText)
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }, content = EditCardBottomSheetLambdas.DismissDeleteText) },
            title = EditCardBottomSheetLambdas.DeleteDialogTitle,
            text = { Text("Точно ли вы хотите удалить карту ${card.cardName}?", color = Color(0xFFC3C2C2), fontFamily = Montserrat) },
            containerColor = FieldBackgroundDark
        )
    }

    // Discard confirmation. Confirming closes without saving, because raising the flag directly
    // skips the hasUnsavedChanges check in dismissSheet.
    if (showCloseConfirm) {
        AlertDialog(
            onDismissRequest = { showCloseConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showCloseConfirm = false
                    scope.launch {
                        // Without the flag, this hide would be vetoed and would reopen this same
                        // dialog through dismissSheet.
                        isSheetClosing = true
                        sheetState.hide()
                        onDismiss()
                    }
                }, content = EditCardBottomSheetLambdas.ConfirmDiscardText)
            },
            dismissButton = { TextButton(onClick = { showCloseConfirm = false }, content = EditCardBottomSheetLambdas.ContinueEditingText) },
            title = EditCardBottomSheetLambdas.DiscardDialogTitle,
            text = EditCardBottomSheetLambdas.DiscardDialogText,
            containerColor = FieldBackgroundDark
        )
    }

    if (showDetectCategoriesSheet) {
        // Runs during composition on every recomposition while the detection sheet is shown,
        // handing the current bank's category list to the detector.
        detectCategoriesViewModel.setBankCategories(bankCategories)
        // onSave merges the chosen results into editableCategories through onDetected. onDismiss
        // closes detection without merging, and both return to the edit sheet.
        DetectCategoriesBottomSheet(
            state = detectCategoriesState,
            onStateChange = { newState -> detectCategoriesViewModel.onStateChanged(newState) },
            onAnalyze = { detectCategoriesViewModel.analyze() },
            onRemoveCategory = { category -> detectCategoriesViewModel.removeCategory(category) },
            onSave = { categories ->
                onDetected(detectCategoriesViewModel, editableCategories, card, categoriesChanged, scanRequested, categories)
            },
            onDismiss = { onDetectDismissed(detectCategoriesViewModel, scanRequested) }
        )
    }

    // Disabled while either dialog or the detection sheet is up, so back presses there are left to
    // them. Otherwise back behaves like the close icon.
    BackHandler(enabled = !showDetectCategoriesSheet && !showCloseConfirm && !showDeleteConfirm) {
        dismissSheet()
    }
}

// Set while the sheet is being hidden on purpose, so that hide is not intercepted.
private var isProcessing by mutableStateOf(false)

// Handler run when the user tries to hide the sheet.
private var dismissAttemptHandler by mutableStateOf<() -> Unit>({})

// Blocks a user-initiated hide and routes it through the dismiss-attempt handler instead.
private fun onSheetValueChange(newValue: SheetValue): Boolean {
    // Reads module-wide state shared by every caller. For example, a Hidden target while
    // isProcessing is false runs dismissAttemptHandler and returns false, so the sheet stays.
    if (newValue == SheetValue.Hidden && !isProcessing) {
        dismissAttemptHandler()
        return false
    }
    return true
}

private var isEditing by mutableStateOf(false)
private var isConfirmVisible by mutableStateOf(false)
/**
 * Read by handleDismissAttempt to choose between the confirmation flag and hiding. Being
 * file-level, it is shared by all callers.
 */
private var isDirty by mutableStateOf(false)
private var title by mutableStateOf("")
private var subtitle by mutableStateOf("")
private var isSaving by mutableStateOf(false)
private var note by mutableStateOf("")
private var isDeleteEnabled by mutableStateOf(false)

private fun handleDismissAttempt(
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit
) {
    // Dirty state only shows confirmation. The sheet stays open until something else hides it.
    if (isDirty) {
        // Ask for confirmation instead of hiding right away.
        isConfirmVisible = true
    } else {
        scope.launch {
            // Raised inside the coroutine before hide so onSheetValueChange accepts the Hidden
            // target.
            isProcessing = true
            sheetState.hide()
        }.invokeOnCompletion {
            // invokeOnCompletion runs on normal completion and on cancellation alike, so
            // isProcessing always drops. onDismiss then runs only if the sheet really ended
            // hidden; a cancelled hide leaves it visible and skips onDismiss.
            isProcessing = false
            if (!sheetState.isVisible) onDismiss()
        }
    }
}

// Body of the edit-card sheet: the header, bank and card fields, the category
// section with its suggestions, and the action buttons.
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.EditCardBottomSheetContent(
    modifier: Modifier,
    manager: FocusManager,
    view: View,
    onDismiss: () -> Unit,
    bankCategories: List<String>,
    card: GroupedUserCard,
    categoryList: SnapshotStateList<CashbackSettingResponse>,
    showDeleteDialog: MutableState<Boolean>,
    categorySuggestions: List<String>,
    scope: CoroutineScope,
    categoryText: MutableState<String>,
    hasCategoryInput: MutableState<Boolean>,
    cardError: MutableState<String?>,
    amountFocusRequester: FocusRequester,
    amountText: MutableState<String>,
    categoriesChanged: MutableState<Boolean>,
    scanRequested: MutableState<Boolean>,
    viewModel: CardsViewModel,
    sheetState: SheetState,
    onDismissRequest: () -> Unit,
    isSaving: MutableState<Boolean>
) {
    KeyboardOverlayForSheet()
    // Non-null while a suggestion list is open. The dropdown reports it through its last callback,
    // and this Box draws it above the scrolling column rather than inside the field row.
    var suggestionsOverlayState by remember { mutableStateOf<SuggestionsOverlayState?>(null) }
    // Window coordinates of the content, refreshed on every layout pass and passed to
    // SuggestionsOverlay with the open state.
    var sheetBounds by remember { mutableStateOf<Rect?>(null) }

    // navigationBarsPadding is applied here because the sheet's own content insets are zero.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .testTag("edit_card_sheet")
            .onGloballyPositioned { coordinates ->
                sheetBounds = coordinates.boundsInWindow()
            }
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Color(0xFF383435), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "Карты",
                    modifier = Modifier
                        .padding(start = 24.dp)
                        .testTag("edit_card_title"),
                    color = TextHeaderWhite,
                    style = CashbackTypography.headlineLarge.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat
                    )
                )

                Spacer(modifier = Modifier.weight(1f))
                // Calls dismissSheet, so unsaved changes open the discard dialog instead of
                // closing.
                IconButton(onClick = { onDismiss() }) {
                    Icon(
                        painter = painterResource(
                            id = android.R.drawable.ic_menu_close_clear_cancel
                        ),
                        contentDescription = null
                    )
                }
            }

            // Only this column scrolls, and the header row above stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 15.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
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
                                fontFamily = Montserrat
                            )
                        )
                        Text(
                            text = card.bankName,
                            modifier = Modifier.testTag("edit_card_bank_name"),
                            color = TextHeaderWhite,
                            style = CashbackTypography.headlineLarge.copy(
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Montserrat
                            )
                        )
                    }

                    // Color.Unspecified leaves the logo drawable's own colors untinted.
                    Icon(
                        painter = painterResource(id = getBankLogoRes(card.bankName)),
                        contentDescription = "Логотип банка",
                        modifier = Modifier
                            .width(142.dp)
                            .height(56.dp),
                        tint = Color.Unspecified
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Takes the row's free width with 12 dp end padding, so a long card name is
                    // cut with an ellipsis before the Delete button.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 12.dp)
                    ) {
                        Text(
                            text = "Карта",
                            color = Color(0xFFC3C2C2),
                            style = CashbackTypography.bodyMedium.copy(
                                fontSize = 14.sp,
                                fontFamily = Montserrat
                            )
                        )
                        Text(
                            text = card.cardName,
                            modifier = Modifier.testTag("edit_card_card_name"),
                            color = TextHeaderWhite,
                            style = CashbackTypography.headlineLarge.copy(
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = Montserrat
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Writes the shared deleteDialogState. The AlertDialog itself is drawn by
                    // EditCardBottomSheet.
                    Button(
                        onClick = { showDeleteDialog.value = true },
                        modifier = Modifier
                            .height(40.dp)
                            .testTag("edit_card_delete_button")
                            .testColor(DangerRed),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = DangerRed),
                        contentPadding = PaddingValues(horizontal = 24.dp)
                    ) {
                        Text("Удалить")
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = "Категория",
                    color = TextHeaderWhite,
                    style = CashbackTypography.bodyLarge.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = Montserrat
                    )
                )

                Spacer(modifier = Modifier.height(6.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        val categoryValue = categoryText.value
                        // With an empty field the filter passes every bank category, but
                        // hasCategoryInput is false, so the list stays hidden until the user
                        // types.
                        val showCategorySuggestions =
                            hasCategoryInput.value && categorySuggestions.isNotEmpty()
                        SuggestionsDropdown(
                            categoryValue,
                            { text ->
                                categoryText.value = text
                                // Deleting all text closes the suggestions. Each keystroke also
                                // clears any earlier error.
                                hasCategoryInput.value = text.isNotEmpty()
                                cardError.value = null
                            },
                            categorySuggestions,
                            showCategorySuggestions,
                            { text ->
                                onCategoryPicked(scope, categoryText, hasCategoryInput, amountFocusRequester, text)
                            },
                            { hasCategoryInput.value = false },
                            "Выберите категорию",
                            FieldBackgroundDark,
                            TextHeaderWhite,
                            TextHeaderWhite,
                            Color(0xFF383435),
                            Color(0xFFE8E8E8),
                            Color(0xFF282424),
                            false,
                            "edit_card_category_field",
                            "edit_card_category_suggestion",
                            true,
                            Color.White,
                            Color(0xFF383435),
                            Color(0xFF383435).copy(alpha = 0.5f),
                            { state ->
                                if (state != null) {
                                    suggestionsOverlayState = state
                                } else if (suggestionsOverlayState?.testTag == "edit_card_category_suggestion") {
                                    // Only close the overlay that this field opened
                                    suggestionsOverlayState = null
                                }
                            }
                        )
                    }

                    // Focus swaps the field to a white background with dark text and hides the
                    // percent placeholder.
                    var isAmountFocused by remember { mutableStateOf(false) }
                    Box {
                        val amountFieldColor = if (isAmountFocused) Color.White else FieldBackgroundDark
                        val amountTextColor = if (isAmountFocused) Color(0xFF383435) else TextHeaderWhite
                        // Example of input filtering: "12a45" becomes "124", because letters are
                        // dropped first and then only three characters are kept.
                        BasicTextField(
                            value = amountText.value,
                            onValueChange = { newValue ->
                                // Percent: digits only, at most three
                                amountText.value = newValue.filter { it.isDigit() }.take(3)
                            },
                            modifier = Modifier
                                .focusRequester(amountFocusRequester)
                                .width(64.dp)
                                .height(56.dp)
                                .onFocusChanged { isAmountFocused = it.isFocused }
                                .background(amountFieldColor, RoundedCornerShape(20.dp)),
                            textStyle = CashbackTypography.bodyMedium.copy(
                                color = amountTextColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = Montserrat,
                                textAlign = TextAlign.Center
                            ),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            cursorBrush = SolidColor(amountTextColor),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The placeholder shows only when the field is empty and
                                    // unfocused, so it disappears as soon as the field gains
                                    // focus.
                                    if (amountText.value.isEmpty() && !isAmountFocused) {
                                        Text(text = "%", color = amountTextColor)
                                    }
                                    innerTextField()
                                }
                            }
                        )
                    }
                }

                // Shows whichever message onAddCategory or onSaveClick last stored. Typing in the
                // category field or a successful add clears it.
                cardError.value?.let { error ->
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = error,
                        color = Color(0xFFFF5252),
                        fontSize = 12.sp,
                        fontFamily = Montserrat
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Validates and appends the typed category with the percent. Neither field is
                // cleared on failure.
                Button(
                    onClick = {
                        onAddCategory(
                            bankCategories,
                            card,
                            categoryList,
                            manager,
                            categoryText,
                            cardError,
                            amountText,
                            categoriesChanged
                        )
                    },
                    modifier = Modifier
                        .align(Alignment.End)
                        .height(44.dp)
                        .testTag("edit_card_add_category_button"),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = PurpleSecondary)
                ) {
                    Text("+")
                }

                Spacer(modifier = Modifier.height(14.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Sets scanRequested, which EditCardBottomSheet reads as
                    // showDetectCategoriesSheet, and this sheet then leaves composition.
                    Row(
                        modifier = Modifier
                            .height(40.dp)
                            .clip(CircleShape)
                            .background(AppBackgroundDark)
                            .border(3.dp, OrangePrimary, CircleShape)
                            .clickable { scanRequested.value = true }
                            .padding(horizontal = 14.dp)
                            .testTag("edit_card_scan_button"),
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

                Spacer(modifier = Modifier.height(14.dp))

                // Chips and the clear link appear only when at least one category is present.
                if (categoryList.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Reading the snapshot list here recomposes the chips whenever items are
                        // added or removed.
                        categoryList.forEach { item ->
                            CategoryChip(
                                item.category.orEmpty(),
                                item.percent,
                                remember(item) {
                                    {
                                        // remember(item) keeps one remove lambda per item across
                                        // recompositions. remove deletes the first element equal
                                        // to item and marks the list changed.
                                        categoryList.remove(item)
                                        categoriesChanged.value = true
                                    }
                                }
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    Row(
                        modifier = Modifier
                            .align(Alignment.End)
                            .pointerInput(Unit) {
                                detectTapGestures {
                                    // Clearing marks the list changed, so a following save stops
                                    // with the at-least-one-category error instead of sending an
                                    // empty list.
                                    categoryList.clear()
                                    categoriesChanged.value = true
                                }
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Очистить категории",
                            color = Color(0xFFC3C2C2),
                            style = CashbackTypography.bodyMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = Montserrat
                            )
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Icon(
                            painter = painterResource(id = R.drawable.ic_trash),
                            contentDescription = "Очистить категории",
                            modifier = Modifier.size(24.dp),
                            tint = TextHeaderWhite
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Goes through dismissSheet like the close icon, so it asks for confirmation
                    // when categories changed.
                    OutlinedButton(
                        onClick = { onDismiss() },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .testTag("edit_card_cancel_button"),
                        shape = CircleShape,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextHeaderWhite),
                        border = BorderStroke(2.dp, OrangePrimary)
                    ) {
                        Text("Отмена")
                    }

                    // Passes the closing flag as busy and the raw onDismiss as onHidden.
                    Button(
                        onClick = {
                            onSaveClick(
                                categoryList,
                                viewModel,
                                card,
                                scope,
                                categoriesChanged,
                                cardError,
                                sheetState,
                                isSaving,
                                onDismissRequest
                            )
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .testTag("edit_card_save_button"),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = PurpleSecondary)
                    ) {
                        Text("Сохранить")
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
            }
        }

        // While suggestions are open, a full-size layer at zIndex 9 catches taps outside them, and
        // the overlay is drawn after it on top.
        if (suggestionsOverlayState != null) {
            // Tapping outside the suggestions closes them and hides the keyboard
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .zIndex(9f)
                    .pointerInput(Unit) {
                        detectTapGestures {
                            manager.clearFocus()
                            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                                ?.hideSoftInputFromWindow(view.windowToken, 0)
                            hasCategoryInput.value = false
                            suggestionsOverlayState = null
                        }
                    }
            )
            // The !! is needed because a delegated property is not smart-cast after the null check
            // above.
            SuggestionsOverlay(suggestionsOverlayState!!, sheetBounds)
        }
    }
}

private fun readSuggestionsOverlay(state: MutableState<SuggestionsOverlayState>) = state.value

private fun readAnchorRect(state: MutableState<Rect>) = state.value

private fun onCategoryPicked(
    scope: CoroutineScope,
    categoryText: MutableState<String>,
    suggestionsOpen: MutableState<Boolean>,
    requester: FocusRequester,
    cat: String
) {
    // The picked suggestion replaces the typed text exactly, so its spelling is what onAddCategory
    // later trims and stores.
    categoryText.value = cat
    suggestionsOpen.value = false
    // requestFocus runs in a coroutine on the composition scope rather than inline in the
    // selection callback.
    scope.launch { requester.requestFocus() }
}

private fun readSuggestionsOpen(state: MutableState<Boolean>) = state.value

private fun readCategoryText(state: MutableState<String>) = state.value

private fun readPercentText(state: MutableState<String>) = state.value

private fun isDirty(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

// Shows a "%" placeholder behind the percent field while it is empty.
@Composable
private fun percentDecoration(
    placeholderColor: Color,
    percentText: MutableState<String>,
    suggestionsOpen: MutableState<Boolean>,
    innerTextField: @Composable () -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Example: "%" shows for an empty field while suggestions are closed, and hides once
        // either condition changes.
        val showPct = readPercentText(percentText).isEmpty() && !readSuggestionsOpen(suggestionsOpen)
        if (showPct) Text("%", style = CashbackTypography.bodyMedium.copy(color = placeholderColor,
            fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = Montserrat))
        innerTextField()
    }
}

// Adds the typed category only if the bank offers it and it is not in the list yet.
private fun onAddCategory(
    categories: List<String>, card: GroupedUserCard, items: SnapshotStateList<CashbackSettingResponse>,
    focusManager: FocusManager, categoryText: MutableState<String>, error: MutableState<String?>,
    percentText: MutableState<String>, dirty: MutableState<Boolean>
) {
    // isBlank also catches whitespace-only input such as "   ", which gets the enter-a-name error.
    if (readCategoryText(categoryText).isBlank()) { error.value = "Введите название категории"
        

        return
    }
    // The typed text is trimmed and compared without case against the bank's catalog, so " кафе "
    // matches "Кафе".
    if (categories.any { it.equals(readCategoryText(categoryText).trim(), ignoreCase = true) }) {
        // Duplicate check against the working list uses the same trim and case rules. The error
        // message quotes the untrimmed text.
        if (items.any { it.category.equals(readCategoryText(categoryText).trim(), ignoreCase = true) })
        { error.value = "Категория «${readCategoryText(categoryText)}»" +
                    " уже добавлена!"
            

            return
        }
        // Stores the trimmed typed text, not the catalog spelling, so " кафе " is saved as "кафе".
        // The percent is the parsed digits, or 1 when the field is empty: "" gives 1 and "15"
        // gives 15.
        items.add(CashbackSettingResponse(0, 0, card.bankName, card.cardName, readCategoryText(categoryText).trim(),
            null, readPercentText(percentText).toIntOrNull() ?: 1))
        // On success both fields and the error are reset, the list is marked changed, and focus is
        // dropped so the keyboard closes.
        categoryText.value = ""
        percentText.value = ""
        dirty.value = true
        error.value = null
        focusManager.clearFocus() } else {
        // A category that the bank's catalog lacks is rejected with the bank name in the message.
        error.value = "У банка ${card.bankName} нет категории «${readCategoryText(categoryText)}»!"
         } }

private fun onSaveClick(
    items: SnapshotStateList<CashbackSettingResponse>, viewModel: CardsViewModel, card: GroupedUserCard,
    scope: CoroutineScope, dirty: MutableState<Boolean>, error: MutableState<String?>, sheetState: SheetState,
    busy: MutableState<Boolean>, onHidden: () -> Unit
) {
    // Only an edited list is validated. An empty edited list stops here with an error and stays
    // unsaved.
    if (isDirty(dirty)) { if (items.isEmpty()) {
        error.value = "Добавьте хотя бы одну категорию!"
        return
    }
        // Sends each item's category and percent. The hide in the trailing lambda runs only when
        // CardsViewModel invokes it.
        viewModel.updateCard(card.cardId, card.bankName, card.cardName,
            items.map { CategoryPercentItem(it.category, it.percent) })
        {
            // busy is the sheet's closing flag, so raising it lets confirmValueChange accept
            // Hidden. Otherwise this hide would be vetoed and dismissSheet would ask to discard
            // the changes.
            scope.launch { busy.value = true
                sheetState.hide()
            }
                .invokeOnCompletion {
                    busy.value = false
                    // onHidden is the caller's onDismiss, called only if the hide really finished.
                    // A hide cancelled mid-way leaves the sheet visible and skips it.
                    if (!sheetState.isVisible) onHidden()
                }
        }
    } else { scope.launch { busy.value = true
        sheetState.hide()
    }
        .invokeOnCompletion {
            busy.value = false
            if (!sheetState.isVisible) onHidden()
        } } }

private fun onDeleteConfirmed(viewModel: CardsViewModel, card: GroupedUserCard, deleteDialogVisible: MutableState<Boolean>,
    scope: CoroutineScope, sheetState: SheetState, busy: MutableState<Boolean>, onHidden: () -> Unit
) {
    // Closes the dialog at once, while hiding waits for the delete callback and follows the same
    // flag, hide, check order as save.
    deleteDialogVisible.value = false
    viewModel.deleteCard(card.cardId)
    {
        scope.launch { busy.value = true
            sheetState.hide()
        }
            .invokeOnCompletion {
                busy.value = false
                if (!sheetState.isVisible) onHidden()
            }
    }
}

private fun onDetectClick(
    scope: CoroutineScope, aiDialogVisible: MutableState<Boolean>, sheetState: SheetState,
    busy: MutableState<Boolean>, onHidden: () -> Unit
) {
    // Closes the dialog flag, then hides with busy raised and calls onHidden only if the sheet
    // ended hidden.
    aiDialogVisible.value = false
    scope.launch { busy.value = true
        sheetState.hide()
    }
        .invokeOnCompletion {
            busy.value = false
            if (!sheetState.isVisible) onHidden()
        }
}

// Merges detected categories into the list, skipping ones already present.
private fun onDetected(
    viewModel: DetectCategoriesViewModel, items: SnapshotStateList<CashbackSettingResponse>,
    card: GroupedUserCard, dirty: MutableState<Boolean>, detectDialogOpen: MutableState<Boolean>,
    detected: List<CategoryPercentItem>
) {
    // The check runs against the growing list, so duplicates inside detected are skipped too. For
    // example, detected "АЗС" and "азс" add only the first.
    detected.forEach { det ->
        if (items.none { it.category.equals(det.category, ignoreCase = true)
            })
        items.add(CashbackSettingResponse(0, 0, card.bankName, card.cardName,
            det.category, null, det.percent))
    }
    // Marked changed even when every detected category was already present.
    dirty.value = true
    // Setting the shared flag to false brings back the edit sheet, which then shows the merged
    // chips.
    detectDialogOpen.value = false
    // Clears the detector's state so the next scan starts fresh.
    viewModel.reset() }

private fun onDetectDismissed(viewModel: DetectCategoriesViewModel, detectDialogOpen: MutableState<Boolean>)
{
    // Closes detection without touching the list or the changed flag, and resets the detector as
    // onDetected does.
    detectDialogOpen.value = false
    viewModel.reset() }

private fun setCategoryText(state: MutableState<String>, text: String) { state.value = text }

private fun setPercentText(state: MutableState<String>, text: String) { state.value = text }

private fun setErrorMessage(state: MutableState<String?>, message: String?) { state.value = message }

private fun readDetectState(state: State<DetectCategoriesState>) = state.value

internal fun setSuggestionsOverlay(state: MutableState<SuggestionsOverlayState>, value: SuggestionsOverlayState) {
    state.value = value
}

private fun setAnchorRect(state: MutableState<Rect>, rect: Rect) { state.value = rect }
