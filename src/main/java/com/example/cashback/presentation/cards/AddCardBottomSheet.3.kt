package com.example.cashback.presentation.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat

/**
 * Single-line text field with up to five suggestions shown below it, either drawn inline or
 * published to the parent through onOverlayChange so it can be drawn above other content.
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
    // Drives both the focused colors and whether showSuggestionsOnFocus can open the dropdown.
    var isFieldFocused by remember { mutableStateOf(false) }
    // Size of the text field, captured via onSizeChanged.
    // onGloballyPositioned del campo captura la ancla real para el overlay.
    var dropdownWidthPx by remember { mutableStateOf(IntSize.Zero) }
    // Stays null until the field is first positioned, and no overlay state is published until
    // then.
    var fieldInWindow by remember { mutableStateOf<Rect?>(null) }

    // Each focused color is optional; when it is null the unfocused color is used even while
    // focused.
    val effectiveBgColor = if (isFieldFocused && focusedBgColor != null) focusedBgColor else bgTextFieldColor
    val effectiveTextColor = if (isFieldFocused && focusedTextColor != null) focusedTextColor else textColor
    val effectivePlaceholderColor = if (isFieldFocused && focusedPlaceholderColor != null) focusedPlaceholderColor else placeholderColor

    val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
    // Keyboard/suggestions presence (used for the overlay branch to derive visibility too).
    val density = androidx.compose.ui.platform.LocalDensity.current
    val imeHeight = androidx.compose.foundation.layout.WindowInsets.ime.getBottom(density)
    // The dropdown needs the keyboard to be open, so closing the keyboard hides it even while the
    // field keeps focus. It also needs a request (explicit or on focus) and at least one
    // suggestion.
    val shouldShowDropdown =
        imeHeight > 0 &&
            (showSuggestions || (isFieldFocused && showSuggestionsOnFocus)) &&
            suggestions.isNotEmpty()
    // This is 0.dp until the field has been measured.
    val fieldWidthDp = with(density) { dropdownWidthPx.width.toDp() }
    // Capped list of at most 5 suggestions, recomputed only when suggestions change.
    val cappedSuggestions = remember(suggestions) { suggestions.take(5) }

    // Publish overlay state to the parent whenever the dropdown should be visible.
    // También si el teclado se cerró (imeHeight == 0), publicar null para ocultar inmediatamente.
    if (onOverlayChange != null) {
        // Reruns whenever visibility, anchor, the capped list or the text changes. When the
        // dropdown should be hidden, or the anchor is unknown, it publishes null.
        LaunchedEffect(shouldShowDropdown, fieldInWindow, cappedSuggestions, value) {
            onOverlayChange(
                if (shouldShowDropdown && fieldInWindow != null) {
                    // The null check above cannot smart-cast a delegated property, so the value is
                    // asserted again here.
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
        // Clears the parent's overlay when this field leaves composition, so no dropdown is left
        // anchored to a field that no longer exists.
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
                // Losing focus for any reason, including a suggestion tap that clears focus,
                // dismisses the suggestions.
                if (!state.isFocused) onDismissSuggestions()
            }
            .onSizeChanged { dropdownWidthPx = it }
            .onGloballyPositioned { coords ->
                fieldInWindow = coords.boundsInWindow()
            }
            .then(if (fieldTestTag.isNotEmpty()) Modifier.testTag(fieldTestTag) else Modifier)
        val textStyle = CashbackTypography.bodyMedium.copy(
            color = effectiveTextColor,
            fontSize = 16.sp,
            fontFamily = Montserrat,
        )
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
            // dropdownWidthPx holds the full field size, so its height places the card below the
            // field with a 4dp gap. For example, a 112px field at density 2 gives 112 + 8 = 120px.
            val dropdownModifier = Modifier
                .overlayBelow(yOffsetPx = dropdownWidthPx.height + with(density) { 4.dp.roundToPx() })
                .width(fieldWidthDp)
                .zIndex(1f)
            Card(
                modifier = dropdownModifier,
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = suggestionsBgColor),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Dividers go only between rows, never above the first one.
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
                                    // Focus is cleared before the callback, so the field has
                                    // already lost focus and dismissed the suggestions when
                                    // onSuggestionClick runs.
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
