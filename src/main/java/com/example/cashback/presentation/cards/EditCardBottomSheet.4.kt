package com.example.cashback.presentation.cards

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.response.CashbackSettingResponse
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSuggestionsOverlay(state: MutableState<SuggestionsOverlayState>) = state.value

private fun readAnchorRect(state: MutableState<Rect>) = state.value

private fun onCategoryPicked(
    scope: CoroutineScope,
    categoryText: MutableState<String>,
    suggestionsOpen: MutableState<Boolean>,
    requester: FocusRequester,
    cat: String
) {
    categoryText.value = cat
    suggestionsOpen.value = false
    scope.launch { requester.requestFocus() }
}

private fun readSuggestionsOpen(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(state: MutableState<Boolean>, z: Boolean) { state.value = z }

// Shows a "%" placeholder behind the percent field while it is empty.
@Composable
private fun percentDecoration(
    placeholderColor: Color,
    percentText: MutableState<String>,
    suggestionsOpen: MutableState<Boolean>,
    innerTextField: @Composable () -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The placeholder is also hidden while the suggestions list is open.
        val showPct = readPercentText(percentText).isEmpty() && !readSuggestionsOpen(suggestionsOpen)
        if (showPct) Text("%", style = CashbackTypography.bodyMedium.copy(color = placeholderColor,
            fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = Montserrat))
        // This is drawn after the placeholder, so typed text sits on top of it.
        innerTextField()
    }
}

// Adds the typed category only if the bank offers it and it is not in the list yet.
private fun onAddCategory(
    categories: List<String>, card: GroupedUserCard, items: SnapshotStateList<CashbackSettingResponse>,
    focusManager: FocusManager, categoryText: MutableState<String>, error: MutableState<String?>,
    percentText: MutableState<String>, dirty: MutableState<Boolean>
) {
    if (readCategoryText(categoryText).isBlank()) { error.value = "Введите название категории"
        

        return
    }
    // The match is trimmed and case-insensitive, so " кафе " matches "Кафе". The error texts show
    // the text as typed, without trimming.
    if (categories.any { it.equals(readCategoryText(categoryText).trim(), ignoreCase = true) }) {
        if (items.any { it.category.equals(readCategoryText(categoryText).trim(), ignoreCase = true) })
        { error.value = "Категория «${readCategoryText(categoryText)}»" +
                    " уже добавлена!"
            

            return
        }
        // An empty or non-integer percent falls back to 1, so "" gives 1, "7.5" gives 1 and "7"
        // gives 7.
        items.add(CashbackSettingResponse(0, 0, card.bankName, card.cardName, readCategoryText(categoryText).trim(),
            null, readPercentText(percentText).toIntOrNull() ?: 1))
        categoryText.value = ""
        percentText.value = ""
        dirty.value = true
        error.value = null
        focusManager.clearFocus() } else {
        error.value = "У банка ${card.bankName} нет категории «${readCategoryText(categoryText)}»!"
         } }

private fun onSaveClick(
    items: SnapshotStateList<CashbackSettingResponse>, viewModel: CardsViewModel, card: GroupedUserCard,
    scope: CoroutineScope, dirty: MutableState<Boolean>, error: MutableState<String?>, sheetState: SheetState,
    busy: MutableState<Boolean>, function: () -> Unit
) {
    // With no changes the sheet just closes and updateCard is never called. An empty list is
    // refused only after an edit.
    if (isDirty(dirty)) { if (items.isEmpty()) {
        error.value = "Добавьте хотя бы одну категорию!"
        return
    }
        // The sheet starts hiding only from this callback, after updateCard reports back.
        viewModel.updateCard(card.cardId, card.bankName, card.cardName,
            items.map { CategoryPercentItem(it.category, it.percent) })
        {
            scope.launch { busy.value = true
                sheetState.hide()
            }
                .invokeOnCompletion {
                    busy.value = false
                    if (!sheetState.isVisible) function()
                }
        }
    } else { scope.launch { busy.value = true
        sheetState.hide()
    }
        .invokeOnCompletion {
            busy.value = false
            if (!sheetState.isVisible) function()
        } } }

private fun onDeleteConfirmed(viewModel: CardsViewModel, card: GroupedUserCard, deleteDialogVisible: MutableState<Boolean>,
    scope: CoroutineScope, sheetState: SheetState, busy: MutableState<Boolean>, function: () -> Unit
) {
    // The dialog closes before deleteCard is called. The sheet hides only once deleteCard calls
    // back.
    deleteDialogVisible.value = false
    viewModel.deleteCard(card.cardId)
    {
        scope.launch { busy.value = true
            sheetState.hide()
        }
            .invokeOnCompletion {
                busy.value = false
                if (!sheetState.isVisible) function()
            }
    }
}

private fun onDetectClick(
    scope: CoroutineScope, aiDialogVisible: MutableState<Boolean>, sheetState: SheetState,
    busy: MutableState<Boolean>, function: () -> Unit
) {
    aiDialogVisible.value = false
    scope.launch { busy.value = true
        sheetState.hide()
    }
        .invokeOnCompletion {
            busy.value = false
            if (!sheetState.isVisible) function()
        }
}

// Merges detected categories into the list, skipping ones already present.
private fun onDetected(
    viewModel: DetectCategoriesViewModel, items: SnapshotStateList<CashbackSettingResponse>,
    card: GroupedUserCard, dirty: MutableState<Boolean>, detectDialogOpen: MutableState<Boolean>,
    detected: List<CategoryPercentItem>
) {
    // items grows inside this loop, so a category repeated in detected is added once and the first
    // percent wins.
    detected.forEach { det ->
        if (items.none { it.category.equals(det.category, ignoreCase = true)
            })
        items.add(CashbackSettingResponse(0, 0, card.bankName, card.cardName,
            det.category, null, det.percent))
    }
    // This is marked dirty even when every detected category was already in the list.
    dirty.value = true
    detectDialogOpen.value = false
    viewModel.reset() }

private fun onDetectDismissed(viewModel: DetectCategoriesViewModel, detectDialogOpen: MutableState<Boolean>)
{
    detectDialogOpen.value = false
    viewModel.reset() }

private fun setCategoryText(state: MutableState<String>, s: String) { state.value = s }

private fun setPercentText(state: MutableState<String>, s: String) { state.value = s }

private fun setErrorMessage(state: MutableState<String?>, s: String?) { state.value = s }

private fun readDetectState(state: State<DetectCategoriesState>) = state.value

internal fun setSuggestionsOverlay(state: MutableState<SuggestionsOverlayState>, value: SuggestionsOverlayState) {
    state.value = value
}

private fun setAnchorRect(state: MutableState<Rect>, rect: Rect) { state.value = rect }
