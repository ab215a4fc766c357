/*
 * Draws a confirmation sheet pinned to the bottom of a dimmed full-screen layer for one purchase,
 * showing the shop's initial, name, category, price, bank and cashback above a question and two
 * buttons. It keeps no state and deletes nothing itself: the delete button is the only path to
 * onConfirm, while tapping the dimmed area, the close glyph or the cancel button each call
 * onDismiss. The caller decides when the sheet is shown and what either callback does.
 */
package com.example.cashback.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite
import java.util.Locale

@Composable
fun DeletePurchaseDialog(
    purchase: PurchaseHistoryItem,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The layer fills the whole screen and is itself clickable, so a tap anywhere outside the
    // sheet dismisses. BottomCenter alignment keeps the sheet flush with the bottom edge whatever
    // its height.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The sheet takes its height from its content. The test tag gives UI tests a handle on the
        // sheet as a whole.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppBackgroundDark, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .clickable(enabled = false, onClick = {})
                .testTag("delete_purchase_dialog")
        ) {
            // The header uses the same 20dp top-corner shape as the sheet, so its own background
            // lines up with the sheet's rounded corners. The Row fills the width and centres the
            // title, while CenterEnd places the close glyph at the right, so both share one box
            // and overlap.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Color(0xFF383435), RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .padding(horizontal = 15.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "Удалить покупку",
                        style = CashbackTypography.titleMedium.copy(
                            fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Montserrat
                        ),
                        color = TextHeaderWhite
                    )
                }
                // Drawn after the title Row, the glyph sits on top at the right edge and catches
                // its own tap, calling onDismiss just as the dimmed area does.
                Text(
                    text = "✕",
                    style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                    color = TextHeaderWhite,
                    modifier = Modifier.clickable { onDismiss() }
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 19.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // take(1) avoids an exception on an empty name, but then the avatar circle stays
                // blank. For example, "shop" gives "S".
                val firstLetter = purchase.shopName.take(1).uppercase()
                Box(
                    modifier = Modifier.size(45.dp).background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(firstLetter, style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = Montserrat), color = Color(0xFF282424))
                }
                Spacer(modifier = Modifier.width(15.dp))
                // weight(1f) lets the name and category column take whatever width is left after
                // the avatar, the spacers and the price column. The price column keeps its natural
                // width, so long names are cut to one line instead of pushing the amount off
                // screen.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                    // The fallback title applies only here; the avatar initial above does not use
                    // it.
                    Text(purchase.shopName.ifEmpty { "Покупка" }, style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = Montserrat), color = TextHeaderWhite, maxLines = 1)
                    Text(purchase.category, style = CashbackTypography.bodyMedium.copy(fontSize = 16.sp, fontFamily = Montserrat), color = Color(0xFFC3C2C2), maxLines = 1)
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.End) {
                    // Locale.US fixes the separators whatever the device language: "%,.2f" groups
                    // thousands with commas and uses a dot for decimals, so 12345.5 shows as
                    // "12,345.50₽".
                    Text(String.format(Locale.US, "%,.2f₽", purchase.price), style = CashbackTypography.bodyLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default), color = TextHeaderWhite, maxLines = 1)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(purchase.bank, style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Montserrat), color = OrangePrimary)
                        // Cashback always gets a literal "+" and two decimals but no thousands
                        // grouping, so 1234.5 shows as "+1234.50₽".
                        Text("+${String.format(Locale.US, "%.2f", purchase.cashback)}₽", style = CashbackTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default), color = Color(0xFFC3C2C2))
                    }
                }
            }

            // "Вы действительно хотите удалить покупку?" Text
            Text("Вы действительно хотите удалить покупку?", style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontFamily = Montserrat), color = Color(0xFFB8B7B7), modifier = Modifier.padding(horizontal = 19.dp, vertical = 4.dp))

            // This is the gap between the question text and the button row.
            Spacer(modifier = Modifier.height(12.dp))

            // Both buttons have weight(1f), so they split the row width equally after the 23dp gap
            // between them. The bottom padding keeps them clear of the sheet's lower edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(23.dp)
            ) {
                // The border is applied before the background with the same pill shape, and both
                // use the same 100dp radius. This outlined button only dismisses.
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
                // This filled button is the only element that calls onConfirm. Nothing here closes
                // the sheet afterwards, so hiding it is left to the caller's handling of that
                // callback.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .background(Color(0xFFFF3724), RoundedCornerShape(100.dp))
                        .clickable { onConfirm() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("Удалить", style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Montserrat), color = Color.White)
                }
            }
        }
    }
}
