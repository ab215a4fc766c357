/*
 * Defines a reusable composable label that draws the text Отмена in a bold Montserrat style based
 * on the app's titleLarge typography.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat

/**
 * The RowScope receiver lets this lambda fill any RowScope content slot, such as a Material3
 * Button's content.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Отмена",
        style = CashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat,
            lineHeight = 22.sp
        )
    )
}
