package com.example.cashback.presentation.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite

/**
 * Stable references for composable lambdas in [EditMccBottomSheet].
 */

internal val openBankLabelWithIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = TextHeaderWhite,
    )
    Spacer(modifier = Modifier.width(5.dp))
    Text(
        text = "Открыть банк",
        color = TextHeaderWhite,
        maxLines = 1,
        style = CashbackTypography.bodyMedium.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Montserrat,
        ),
    )
}

/**
 * Uses TextHeaderWhite while saveLabel uses Color.White, so the two button labels take their
 * colour from different sources. As a top-level val, each label lambda is built once and passed as
 * the same reference on every recomposition.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Отмена",
        color = TextHeaderWhite,
        style = CashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat,
        ),
    )
}

internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Сохранить",
        color = Color.White,
        style = CashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat,
        ),
    )
}
