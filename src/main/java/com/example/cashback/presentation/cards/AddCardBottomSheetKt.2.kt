package com.example.cashback.presentation.cards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat

// Lays out each suggestion as a tappable, highlight-on-press row and reports taps back to the caller.
@Composable
internal fun SuggestionsList(
    suggestions: List<String>,
    textColor: Color,
    testTag: String,
    onSuggestionClick: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        suggestions.forEach { suggestion ->
            val pressInteractionSource = remember(suggestion) { mutableStateOf(false) }
            // Press state is remembered per position and keyed by the suggestion text, so a
            // different suggestion at the same index starts unpressed.
            val isPressed = pressInteractionSource.value
            val bg = if (isPressed) Color(0xFFFCFCFC) else Color.Transparent
            // Order matters: clip comes before background so the pressed fill follows the rounded
            // corners. Padding comes after pointerInput, so the whole padded row takes taps while
            // the text sits inset. Every row gets the same testTag; an empty tag adds none.
            val rowModifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .then(
                    if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier
                )
                .background(bg)
                .then(
                    if (isPressed) Modifier.border(
                        BorderStroke(1.dp, Color(0xFFB8B7B7)),
                        RoundedCornerShape(20.dp)
                    ) else Modifier
                )
                .then(
                    Modifier
                        .pointerInput(Unit) {
                            // onPress marks the row pressed until the finger lifts or the gesture
                            // is cancelled, because tryAwaitRelease returns in both cases. onTap
                            // fires only on a completed release.
                            detectTapGestures(
                                onPress = {
                                    pressInteractionSource.value = true
                                    tryAwaitRelease()
                                    pressInteractionSource.value = false
                                },
                                onTap = { onSuggestionClick(suggestion) }
                            )
                        }
                        .padding(horizontal = 20.dp, vertical = 14.dp)
                )
            Box(modifier = rowModifier, contentAlignment = Alignment.CenterStart) {
                // A single line keeps every row the same height however long the suggestion is.
                Text(
                    text = suggestion,
                    color = textColor,
                    maxLines = 1,
                    style = CashbackTypography.bodyMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Montserrat
                    )
                )
            }
        }
    }
}
