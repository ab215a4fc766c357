/*
 * Keeps the registration label as one reusable composable lambda: bold 18sp Montserrat text in the
 * TextHeaderWhite colour.
 */
package com.example.cashback.presentation.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite

/**
 * The lambda has a RowScope receiver, the same shape as the content slot of a Material3 Button, so
 * it can be passed there directly.
 */
internal object LoginScreenLabels {
    // Label of the registration button
    internal val registerButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Зарегистрироваться",
            color = TextHeaderWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat
        )
    }
}
