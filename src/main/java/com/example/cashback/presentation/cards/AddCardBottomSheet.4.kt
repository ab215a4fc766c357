package com.example.cashback.presentation.cards

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat

// Helpers for the suggestions dropdown: small state accessors for its expanded flag,
// size and anchor bounds, the focus-change handler, the decorated text field box,
// and the card content that lists the suggestions.

@Composable
private fun ColumnScope.SuggestionsCardContent(
    l: Color, s: String,
    onSuggestionClick: (String) -> Unit,
    list: List<String>,
    manager: FocusManager
) {
    // Picking a suggestion closes the keyboard before reporting the choice
    SuggestionsList(list, l, s) { suggestion ->
        manager.clearFocus()
        onSuggestionClick(suggestion)
    }
}

@Composable
private fun DropdownDecoration(
    backgroundColor: Color,
    value: String, placeholder: String, textColor: Color,
    expanded: MutableState<Boolean>,
    innerTextField: @Composable () -> Unit
) {
    // The padding sits inside the rounded background, so both the placeholder and the input are
    // inset from its edge.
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
        // The inner field is always drawn, even when empty. The placeholder shares this Box and
        // overlaps it at the start edge instead of replacing it.
        innerTextField()
    }
}

/**
 * Reading the state during composition makes the caller recompose whenever the flag changes.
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

private fun handleFocusChange(
    onUnfocused: () -> Unit,
    expandedState: MutableState<Boolean>,
    focusState: FocusState
) {
    // The open flag mirrors focus, so gaining focus opens the suggestions and losing it closes
    // them. The placeholder check below reads the same flag.
    setSuggestionsOpen(expandedState, focusState.isFocused)
    if (!focusState.isFocused) {
        // This runs only after the flag is already false, so any recomposition it triggers sees
        // the suggestions closed.
        onUnfocused()
    }
}
