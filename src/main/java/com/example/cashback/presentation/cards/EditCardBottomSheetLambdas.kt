/*
 * Supplies fixed composable lambdas for the card edit sheet. They provide its close icon and its
 * button labels, plus the titles, buttons and body of two confirmation dialogs: one for deleting
 * the card and one for discarding edits. Each lambda is a val on a single object, so it is built
 * once and every caller gets the same instance on each recomposition. Labels that take a RowScope
 * receiver fit row-scoped content slots such as Material3 button content. Titles and the body take
 * no receiver.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite

// Shared composable slots for the card edit sheet, its buttons and its confirmation dialogs.
internal object EditCardBottomSheetLambdas {
    /**
     * The content description gives screen readers a label, since the icon shows no text.
     */
    internal val CloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Закрыть",
            modifier = Modifier.size(size = 24.dp),
            tint = TextHeaderWhite
        )
    }

    /**
     * Delete and Add share the same 16 sp bold bodyMedium style and header color, and differ only
     * in wording.
     */
    internal val DeleteButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
            color = TextHeaderWhite,
            style = CashbackTypography.bodyMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Montserrat
            )
        )
    }

    internal val AddButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Добавить",
            color = TextHeaderWhite,
            style = CashbackTypography.bodyMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Montserrat
            )
        )
    }

    /**
     * Sets no color, so the label's color comes from the style or the enclosing content color.
     */
    internal val CancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
            style = CashbackTypography.titleLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Montserrat
            )
        )
    }

    /**
     * Uses Color.White directly rather than TextHeaderWhite, with the same 18 sp titleLarge style
     * as the Cancel label.
     */
    internal val SaveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сохранить",
            color = Color.White,
            style = CashbackTypography.titleLarge.copy(
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Montserrat
            )
        )
    }

    /**
     * Confirm actions are bold and OrangePrimary, while the matching dismiss actions are plain
     * TextHeaderWhite.
     */
    internal val ConfirmDeleteText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Да, удалить",
            color = OrangePrimary,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat
        )
    }

    /**
     * Has the same wording as CancelButtonText but passes no style, so its size comes from the
     * text style in scope.
     */
    internal val DismissDeleteText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
            color = TextHeaderWhite,
            fontFamily = Montserrat
        )
    }

    /**
     * Like the other dialog texts, it sets weight and font family on Text itself instead of
     * copying a CashbackTypography style.
     */
    internal val DeleteDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Удалить карту?",
            color = TextHeaderWhite,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat
        )
    }

    internal val ConfirmDiscardText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Да, отменить",
            color = OrangePrimary,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat
        )
    }

    internal val DiscardDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Отменить изменения?",
            color = TextHeaderWhite,
            fontWeight = FontWeight.Bold,
            fontFamily = Montserrat
        )
    }

    internal val ContinueEditingText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Продолжить",
            color = TextHeaderWhite,
            fontFamily = Montserrat
        )
    }

    /**
     * Used as the discard dialog's body. Its color is a fixed literal rather than a theme color,
     * and it is not bold, which sets it apart from the title.
     */
    internal val DiscardDialogText: @Composable () -> Unit = {
        Text(
            text = "Внесенные данные и добавленные категории не будут сохранены.",
            color = Color(0xFFC3C2C2),
            fontFamily = Montserrat
        )
    }
}
