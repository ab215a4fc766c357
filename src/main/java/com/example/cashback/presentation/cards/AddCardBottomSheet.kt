package com.example.cashback.presentation.cards

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.AppError
import com.example.cashback.ui.theme.AppPrimary
import com.example.cashback.ui.theme.FieldBackgroundDark
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddCardBottomSheet(
    viewModel: com.example.cashback.presentation.cards.AddCardViewModel,
    onDismiss: () -> Unit,
    onSave: (String, String, List<CategoryPercentItem>) -> Unit
) {
    var allowHide by remember { mutableStateOf(false) }
    // The sheet state's confirm callback is captured once when the state is remembered, so it
    // calls through this holder to reach the latest dismiss handler.
    val dismissAction = remember { mutableStateOf<() -> Unit>({}) }
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true) { value ->
        // The sheet may only hide once the dismiss logic has allowed it
        if (value == SheetValue.Hidden && !allowHide) {
            // Hiding is vetoed (false) and routed through the dismiss logic, so a hide request
            // with unsaved changes shows the alert instead of closing.
            dismissAction.value()
            false
        } else {
            true
        }
    }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    val state by viewModel.uiState.collectAsState()
    val focusRequester = remember { FocusRequester() }
    var bankExpanded by remember { mutableStateOf(false) }
    var cardExpanded by remember { mutableStateOf(false) }
    var categoryExpanded by remember { mutableStateOf(false) }

    var showAlert by remember { mutableStateOf(false) }
    var showDetectSheet by remember { mutableStateOf(false) }

    // DetectCategoriesViewModel — same instance survives sheet open/close
    val appContainer = com.example.cashback.di.LocalAppContainer.current
    // Scoped to the enclosing ViewModelStoreOwner, so showing and hiding the detect sheet keeps
    // the same instance.
    val detectVm: com.example.cashback.presentation.cards.DetectCategoriesViewModel = androidx.lifecycle.viewmodel.compose.viewModel {
        com.example.cashback.presentation.cards.DetectCategoriesViewModel(
            screenshotRepository = appContainer.screenshotRepository
        )
    }
    val detectUiState by detectVm.uiState.collectAsState()

    // Keyed on Unit, so the reset runs once, when this composable is disposed.
    androidx.compose.runtime.DisposableEffect(Unit) {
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
        if (state.hasChanges) {
            showAlert = true
        } else {
            // Must be set before hide(), otherwise the confirm callback would reject the Hidden
            // value and call the dismiss handler again.
            allowHide = true
            scope.launch {
                sheetState.hide()
                // Runs only after the hide animation completes, so the sheet is not removed from
                // composition mid-animation.
                onDismiss()
            }
        }
    }
    // Reassigned on every recomposition so the captured callback sees current state and
    // hasChanges, not the values from the first composition.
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

    // The add-card sheet leaves composition while the detect sheet is open; the form state lives
    // in the view model, so entered data is kept.
    if (!showDetectSheet) {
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
        // A selected bank missing from the catalog yields an empty category list rather than null.
        val bankCat = state.bankCatalog[state.selectedBank].orEmpty()
        // Runs on every recomposition while the detect sheet is shown, keeping its categories in
        // step with the selected bank.
        detectVm.setBankCategories(bankCat)

        DetectCategoriesBottomSheet(
            state = detectUiState,
            onStateChanged = { detectVm.onStateChanged(it) },
            onAnalyze = { detectVm.analyze() },
            onRemoveCategory = { detectVm.removeCategory(it) },
            onCategoriesSelected = { categories ->
                val fields = detectVm.getFieldValues()
                viewModel.onCategoryNameChange(fields.categoryName)
                if (fields.categoryName.isNotEmpty()) {
                    // Selection is applied only for a non-empty name; an empty value just clears
                    // the text field.
                    viewModel.onCategorySelect(fields.categoryName)
                }
                viewModel.onBankCatInputChange(fields.bankCatInput)
                if (fields.bankCatInput.isNotEmpty()) {
                    viewModel.onBankCatSelect(fields.bankCatInput)
                }
                viewModel.onPercentInputChange(fields.percentInput)
                viewModel.updateCategoriesFromSuggestions(categories)
                showDetectSheet = false
            },
            onClose = { showDetectSheet = false }
        )
    }

    if (showAlert) {
        AlertDialog(
            onDismissRequest = { showAlert = false },
            confirmButton = {
                TextButton(onClick = {
                    showAlert = false
                    allowHide = true
                    scope.launch {
                        // allowHide is already true here, so this hide is accepted even though
                        // changes exist.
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

    // Disabled while the detect sheet is shown, so Back does not start this sheet's dismiss flow.
    // An open alert is closed first.
    BackHandler(enabled = !showDetectSheet) {
        if (showAlert) {
            showAlert = false
        } else {
            handleDismissRequest()
        }
    }
}
