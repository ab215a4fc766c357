package com.example.cashback.presentation.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.textHeaderWhite
import kotlin.math.roundToInt

@Composable
fun SuggestionsOverlay(
    state: SuggestionsOverlayState,
    rootBounds: Rect?
) {
    // Without root bounds no offset can be worked out, so nothing is drawn.
    if (rootBounds == null) return
    val density = LocalDensity.current
    // Subtracting the root's top-left turns window-space bounds into an offset inside the root.
    // The card's top sits on the anchor's bottom edge, so with bounds.bottom 300px and root top
    // 100px the card starts at 200px.
    val yPx = (state.bounds.bottom - rootBounds.top).roundToInt()
    val xPx = (state.bounds.left - rootBounds.left).roundToInt()
    // The card takes the anchor's width in px, converted to dp.
    val widthDp = with(density) { (state.bounds.right - state.bounds.left).toDp() }
    val xDp = with(density) { xPx.toDp() }
    val yDp = with(density) { yPx.toDp() }
    // The 4dp gap separates the card from the anchor, and zIndex 10 draws it above siblings with
    // lower z.
    Card(
        modifier = Modifier
            .offset(x = xDp, y = yDp + 4.dp)
            .width(widthDp)
            .zIndex(10f),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = state.bgColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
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
    // Reporting a 0×0 size means siblings are never pushed aside, while the placeable still draws
    // past that size.
    layout(0, 0) {
        placeable.place(0, yOffsetPx)
    }
}

@Composable
fun CategoryChip(
    category: String,
    percent: Int,
    onRemove: () -> Unit
) {
    // Universal categories get the dark chip, and every other category gets the orange one.
    val isUniversal = CategoryMatcher.isUniversal(CategoryMatcher.normalize(category))
    val isCustom = !isUniversal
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
            Text(
                "$category $percent%",
                color = if (isCustom) Color(0xFF272323) else textHeaderWhite,
                style = CashbackTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Montserrat)
            )
            // The chip's only click target is this glyph, not the whole chip.
            Text(
                "\u2715",
                color = if (isCustom) Color(0xFF272323) else textHeaderWhite,
                style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = Montserrat),
                modifier = Modifier.clickable { onRemove() }
            )
        }
    }
}
