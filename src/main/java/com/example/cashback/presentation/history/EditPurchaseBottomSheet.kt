/*
 * Shows a hand-built bottom sheet over a dimmed full-screen backdrop for editing one purchase's
 * price. The field keeps the raw text, and each recomposition parses it into amount, which sets
 * both the Save button's colour and whether Save responds. Only a parsed number ever reaches
 * onSave. The sheet has no visibility state of its own, so the caller has to stop composing it
 * after onSave or onDismiss.
 */
package com.example.cashback.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite

/**
 * Bottom sheet for changing the price of one purchase. onSave gets the new amount; the backdrop,
 * ✕ and "Отмена" call onDismiss.
 */
@Composable
fun EditPurchaseBottomSheet(
    item: PurchaseHistoryItem,
    onSave: (Double) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed by item.id, so opening the sheet for another purchase resets the text to that
    // purchase's price, while recompositions for the same id keep the user's edits.
    // Double.toString gives "1250.0" for a price of 1250.
    var amountText by remember(item.id) { mutableStateOf(item.price.toString()) }
    // A comma is read as the decimal separator too; text that is no number keeps Save inactive.
    val amount = amountText.replace(',', '.').toDoubleOrNull()
    // The backdrop fills the whole screen at 50% black, and a tap on it calls onDismiss.
    // BottomCenter pins the sheet to the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Only the top corners are rounded, so the sheet sits flush with the bottom of the screen.
        // The test tag lets UI tests find the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppBackgroundDark, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .clickable(enabled = false, onClick = {})
                .testTag("edit_purchase_bottom_sheet")
        ) {
            // CenterEnd places the ✕ at the right end of the 60dp header bar, while the title
            // overrides this alignment for itself.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Color(0xFF383435), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .padding(horizontal = 15.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // align(Center) centres the title across the whole bar, whatever the width of the
                // ✕ beside it.
                Text(
                    text = "Изменить покупку",
                    style = CashbackTypography.titleMedium.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Montserrat),
                    color = TextHeaderWhite,
                    modifier = Modifier.align(Alignment.Center)
                )
                // The ✕ is a text glyph, so its tap area is only the glyph's own bounds.
                Text(
                    text = "✕",
                    style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                    color = TextHeaderWhite,
                    modifier = Modifier.clickable { onDismiss() }
                )
            }

            Box(modifier = Modifier.padding(horizontal = 19.dp, vertical = 12.dp)) {
                // This summary shows the stored item.price and does not change as the user types a
                // new amount.
                PurchaseItemContent(item)
            }

            Text(
                text = "Сумма покупки, ₽",
                style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontFamily = Montserrat),
                color = Color(0xFFB8B7B7),
                modifier = Modifier.padding(horizontal = 19.dp, vertical = 4.dp)
            )
            // The decimal keyboard only suggests digits and does not restrict what can be typed,
            // so checking happens solely through amount. For example, "12,5" becomes "12.5" and
            // then 12.5, while "12,5,0" parses to null. The first padding insets the border from
            // the sheet's edges, and the second gives the text room inside it.
            BasicTextField(
                value = amountText,
                onValueChange = { amountText = it },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textStyle = CashbackTypography.bodyLarge.copy(fontSize = 18.sp, fontFamily = Montserrat, color = TextHeaderWhite),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 19.dp)
                    .border(1.dp, Color(0xFF4A4646), RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 12.dp)
                    .testTag("edit_purchase_amount")
            )

            // Both buttons take weight 1f, so they split the row's width equally with a 23dp gap.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 20.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(23.dp)
            ) {
                // Cancel only calls onDismiss, so any text typed in the field is dropped.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .border(1.dp, Color(0xFFFFAC12), RoundedCornerShape(100.dp))
                        .background(AppBackgroundDark, RoundedCornerShape(100.dp))
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("Отмена", style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Montserrat), color = TextHeaderWhite)
                }
                // The colour and the enabled flag both come from amount. amount?.let also
                // re-checks for null when the button is clicked. For example, "abc" gives a grey
                // button that ignores taps. A leading minus, as in "-5", parses to -5.0 and is
                // passed on to onSave.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .background(if (amount != null) Color(0xFF3C20B0) else Color(0xFF4A4646), RoundedCornerShape(100.dp))
                        .clickable(enabled = amount != null) { amount?.let(onSave) },
                    contentAlignment = Alignment.Center
                ) {
                    Text("Сохранить", style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Montserrat), color = Color.White)
                }
            }
        }
    }
}
