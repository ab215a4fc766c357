/*
 * Holds the button contents that ShopDetailsBottomSheet passes into its buttons, each a composable
 * lambda with a RowScope receiver, so its children are laid out in the button's row. A label is
 * either a single styled Text or an icon or logo, a Spacer and a Text, all in the Montserrat
 * family on top of CashbackTypography styles. Because each is a top-level val, the lambda is built
 * once and the sheet hands the same reference to its buttons on every recomposition. Text colour
 * varies by label: confirmLabel uses Color.White, payWithMirLabelWithLogo uses a fixed colour
 * literal, and the rest use TextHeaderWhite.
 */
package com.example.cashback.presentation.shop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.cashback.R
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite

/**
 * Stable references for composable lambdas in [ShopDetailsBottomSheet].
 */

internal val confirmLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Понятно",
        color = Color.White,
        style = CashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat,
        ),
    )
}

/**
 * The icon has no content description, which leaves the text to name the action.
 * With maxLines = 1, a longer label is cut off instead of wrapping beside the icon.
 */
internal val shopOpenBankLabelWithIcon: @Composable RowScope.() -> Unit = {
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
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Montserrat,
        ),
    )
}

/**
 * Built like shopOpenBankLabelWithIcon, but with a 12 dp Add icon instead of 15 dp and Medium
 * weight instead of SemiBold, so the two labels differ slightly in size and weight. With maxLines
 * = 1, a text longer than the row is cut off.
 */
internal val topUpLabelWithIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        tint = TextHeaderWhite,
    )
    Spacer(modifier = Modifier.width(5.dp))
    Text(
        text = "Пополнить счёт",
        color = TextHeaderWhite,
        maxLines = 1,
        style = CashbackTypography.bodyMedium.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Montserrat,
        ),
    )
}

/**
 * Shares its text with saveLabel but uses TextHeaderWhite instead of Color.White.
 */
internal val shopSaveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Сохранить",
        color = TextHeaderWhite,
        style = CashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat,
        ),
    )
}

/**
 * The drawable is forced to a fixed 50 by 28 dp box whatever its own size, and the logo has no
 * content description. Unlike the other labels, the text takes a fixed ARGB literal rather than a
 * theme colour, and with no maxLines it can wrap to a second line.
 */
internal val payWithMirLabelWithLogo: @Composable RowScope.() -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.mir_pay_logo),
        contentDescription = null,
        modifier = Modifier.size(50.dp, 28.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Оплатить MIR Pay",
        color = Color(0xFF282424),
        style = CashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat,
        ),
    )
}
