package com.example.cashback.presentation.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.cashback.ui.theme.cashbackTypography
import com.example.cashback.ui.theme.montserrat

/**
 * Kept top-level so every caller shares one lambda; the RowScope receiver fits Button-style
 * content slots.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Отмена",
        style = cashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = montserrat,
            lineHeight = 22.sp
        )
    )
}
