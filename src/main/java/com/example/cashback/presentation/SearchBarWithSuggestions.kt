/*
 * Renders a one-line search field and the caller's suggestion list under it; the caller owns
 * query, suggestions, the loading flag and visibility. Typing goes straight to onQueryChange, and
 * the keyboard search action clears focus before calling onSearch. A suggestion can be chosen by
 * pointer or by an accessibility click, and both go through the choose lambda, which records the
 * text, hides the keyboard and reports the suggestion. The recorded text is the only local state;
 * it hides the list while the query still equals it.
 */
package com.example.cashback.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.data.remote.response.SuggestionResponse
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite

/**
 * Search field with a suggestion list under it. The list shows while [showSuggestions] holds,
 * except for the text of a suggestion just chosen, until the query changes again.
 */
@Composable
fun SearchBarWithSuggestions(
    query: String,
    onQueryChange: (String) -> Unit,
    suggestions: List<SuggestionResponse>,
    isLoading: Boolean,
    onSuggestionClick: (SuggestionResponse) -> Unit,
    onSearch: () -> Unit,
    showSuggestions: Boolean,
    testTag: String,
    modifier: Modifier = Modifier
) {
    val focusManager = LocalFocusManager.current
    // remember keeps this across recompositions but not after the composable leaves composition;
    // null means nothing was chosen, so only showSuggestions controls the list.
    var chosenText by remember { mutableStateOf<String?>(null) }
    // chosenText is set before onSuggestionClick runs. If the caller then sets the query to the
    // suggestion's text, the next composition already has query equal to chosenText and hides the
    // list. Example: choosing 'Кофе' hides the list until the query becomes anything else.
    val choose: (SuggestionResponse) -> Unit = { suggestion ->
        chosenText = suggestion.text
        focusManager.clearFocus()
        onSuggestionClick(suggestion)
    }
    // Shared by the typed text and the placeholder so both render alike.
    val textStyle = CashbackTypography.bodyMedium.copy(color = TextHeaderWhite, fontSize = 16.sp, fontFamily = Montserrat)

    Column(modifier = modifier.fillMaxWidth()) {
        // The test tag sits on the text field itself, not on the surrounding column or the list.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth().testTag(testTag),
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(Color.White),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                focusManager.clearFocus()
                onSearch()
            }),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, so it has no content description.
                    Icon(Icons.Default.Search, contentDescription = null, tint = Color(0xFFC3C2C2))
                    Spacer(modifier = Modifier.width(10.dp))
                    // The Box stacks the placeholder and the real text in one slot, and weight(1f)
                    // leaves room for the spinner at the end.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the query is empty; it is drawn before
                        // innerTextField, so the cursor renders over it.
                        if (query.isEmpty()) {
                            Text(text = "Поиск магазинов", color = Color(0xFFC3C2C2), style = textStyle)
                        }
                        innerTextField()
                    }
                    // The spinner appears inside the field while the caller reports loading; the
                    // list below keeps showing whatever suggestions it was given.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = OrangePrimary, strokeWidth = 2.dp)
                    }
                }
            }
        )

        // Both conditions must hold. Editing after a choice, such as changing 'Кофе' to 'Кофе '
        // (trailing space added), makes the query differ from chosenText and brings the list back.
        // An empty list with the flag on still draws the empty rounded box with its padding.
        if (showSuggestions && query != chosenText) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .background(Color(0xFF383435), RoundedCornerShape(20.dp))
                    .padding(vertical = 6.dp)
            ) {
                // remember here is positional, so each pressed flag belongs to a row slot in this
                // loop, not to a particular suggestion.
                suggestions.forEach { suggestion ->
                    val isPressed = remember { mutableStateOf(false) }
                    // pointerInput is keyed by the suggestion, so its handler restarts when a row
                    // shows a different suggestion; the isPressed flag passed to it drives the
                    // row's background.
                    Text(
                        text = suggestion.text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("search_suggestion_item")
                            .background(if (isPressed.value) FieldBackgroundDark else Color.Transparent)
                            .pointerInput(suggestion, SuggestionTapHandler(isPressed, choose, suggestion))
                            // Taps come through pointerInput; this makes the row an action for
                            // accessibility services as well.
                            .semantics { onClick { choose(suggestion); true } }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = TextHeaderWhite,
                        maxLines = 1,
                        style = textStyle
                    )
                }
            }
        }
    }
}
