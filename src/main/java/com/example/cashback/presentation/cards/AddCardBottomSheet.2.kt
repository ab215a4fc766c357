package com.example.cashback.presentation.cards

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import kotlinx.coroutines.launch

private fun suggestionsOverlayState(
    suggestionsData: MutableState<SuggestionsOverlayState?>,
): SuggestionsOverlayState? = suggestionsData.value

private fun anchorBounds(anchor: MutableState<Rect?>): Rect? = anchor.value

private fun addCardState(uiState: androidx.compose.runtime.State<AddCardUiState>): AddCardUiState = uiState.value

private fun setBankMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun setCategoryMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun setDetecting(state: MutableState<Boolean>, detecting: Boolean) {
    state.value = detecting
}

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun onBankPicked(
    model: AddCardViewModel,
    focusManager: androidx.compose.ui.focus.FocusManager,
    bankMenuExpanded: MutableState<Boolean>,
    bank: String,
) {
    model.onBankSelected(bank)
    setBankMenuExpanded(bankMenuExpanded, false)
    focusManager.clearFocus()
}

private fun onCategoryPicked(
    model: AddCardViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    categoryMenuExpanded: MutableState<Boolean>,
    percentFocusRequester: FocusRequester,
    cat: String,
) {
    model.onCategoryChanged(cat)
    setCategoryMenuExpanded(categoryMenuExpanded, false)
    // Moves focus on to the percent field once a category is chosen.
    scope.launch { percentFocusRequester.requestFocus() }
}

private fun isFieldFocused(isFocused: MutableState<Boolean>): Boolean = isFocused.value

private fun setFieldFocused(isFocused: MutableState<Boolean>, value: Boolean) {
    isFocused.value = value
}

@Composable
private fun innerTextFieldBox(
    hintColor: Color,
    uiState: androidx.compose.runtime.State<AddCardUiState>,
    isFocused: MutableState<Boolean>,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Shows a "%" placeholder while the field is empty and unfocused.
        if (addCardState(uiState).percentText.isEmpty() && !isFieldFocused(isFocused)) {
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
        // Drawn after the placeholder, so the text field sits on top of it in the Box.
        innerTextField()
    }
}

private fun onCheckBank(
    model: AddCardViewModel,
    uiState: androidx.compose.runtime.State<AddCardUiState>,
    isDetecting: MutableState<Boolean>,
) {
    // Detection needs a bank, so a blank selection shows an error instead; a valid one clears any
    // earlier error before starting.
    if (addCardState(uiState).selectedBank.isBlank()) {
        model.setError("Сначала выберите банк!")
    } else {
        model.clearError()
        setDetecting(isDetecting, true)
    }
}

private fun onSaveClick(
    model: AddCardViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    uiState: androidx.compose.runtime.State<AddCardUiState>,
    isSaving: MutableState<Boolean>,
    sheetState: androidx.compose.material3.SheetState,
    onSave: (String, String, List<CategoryPercentItem>) -> Unit,
    allowHide: (Boolean) -> Unit,
) {
    // Bank and card name are checked before categories, so only the first missing piece is
    // reported.
    if (addCardState(uiState).selectedBank.isBlank() || addCardState(uiState).cardName.isBlank()) {
        model.setError("Заполните банк и название карты!")
    } else if (addCardState(uiState).addedCategories.isEmpty()) {
        model.setError("Добавьте хотя бы одну категорию!")
    } else {
        setSaving(isSaving, true)
        // Set before hide(), so the sheet's confirm callback lets this hide through.
        allowHide(true)
        // The card is handed over only after the sheet has finished hiding.
        scope.launch { sheetState.hide() }
            .invokeOnCompletion {
                // invokeOnCompletion also runs when hide() is cancelled or fails, so the card is
                // handed over only if the sheet really ended up hidden; otherwise nothing is saved
                // and isSaving stays true.
                if (!sheetState.isVisible) {
                    // toList() passes a separate list, so later edits to addedCategories do not
                    // change what was handed to onSave.
                    onSave(
                        addCardState(uiState).selectedBank,
                        addCardState(uiState).cardName,
                        addCardState(uiState).addedCategories.toList(),
                    )
                }
            }
    }
}

private fun onCategoriesDetected(
    model: DetectCategoriesViewModel,
    addCardModel: AddCardViewModel,
    isDetecting: MutableState<Boolean>,
    categories: List<CategoryPercentItem>,
) {
    // Items are added in list order; an empty list adds nothing but still ends detection and
    // resets the detect model.
    categories.forEach { addCardModel.addCategoryItem(it) }
    setDetecting(isDetecting, false)
    model.reset()
}

private fun onDetectDismissed(model: DetectCategoriesViewModel, isDetecting: MutableState<Boolean>) {
    setDetecting(isDetecting, false)
    model.reset()
}

private fun onDismissSheet(
    scope: kotlinx.coroutines.CoroutineScope,
    sheetState: androidx.compose.material3.SheetState,
    sheetOpen: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    onDismiss: () -> Unit,
    allowHide: (Boolean) -> Unit,
) {
    // sheetOpen is cleared before hiding starts, so a dismiss request arriving during the
    // animation reaches onDismiss through onSheetDismissRequest instead of only closing the sheet.
    setSheetOpen(sheetOpen, false)
    setSaving(isSaving, true)
    allowHide(true)
    scope.launch { sheetState.hide() }
        .invokeOnCompletion {
            // As with saving, onDismiss runs only once the sheet is no longer visible.
            if (!sheetState.isVisible) onDismiss()
        }
}

private fun onSheetDismissRequest(sheetOpen: MutableState<Boolean>, onDismiss: () -> Unit) {
    // The first dismiss request only clears sheetOpen; once it is already false, the next one
    // calls onDismiss.
    if (isSheetOpen(sheetOpen)) setSheetOpen(sheetOpen, false) else onDismiss()
}
