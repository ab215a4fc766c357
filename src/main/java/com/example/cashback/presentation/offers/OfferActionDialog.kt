/*
 * Shows a modal dialog for one bank offer: an orange header strip with the bank name and a close
 * button, the product name, and two pill-shaped action buttons. OfferActionDialog reads only
 * bankName and productName from the offer and hands every user choice to the caller's callbacks,
 * keeping no state of its own, so the caller decides whether the dialog stays on screen after a
 * callback runs. Both buttons draw their text through OfferActionLabel. Test tags on the card and
 * buttons let UI tests find them.
 */
package com.example.cashback.presentation.offers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite

// Фиксированные цвета (не зависят от темы)
private val OrangeAccent = Color(0xFFFFAF19)

@Composable
fun OfferActionDialog(
    offer: BankOffer,
    onAlreadyHaveCard: () -> Unit,
    onNotInterested: () -> Unit,
    onClose: () -> Unit,
) {
    // Back press, a tap outside, and the header's close icon all reach onClose. Turning off
    // usePlatformDefaultWidth removes the platform's width limit, so the Column's modifiers set
    // the card width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The width starts at 92% of the window, e.g. 360 dp gives 331.2 dp. The fixed 257 dp
        // height leaves 24 dp for the product name after the other fixed heights: 45 + 25 + 31 +
        // 46 + 15 + 46 + 25 = 233 dp. The background and the border share one 20 dp shape, so the
        // orange outline follows the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = 363.dp)
                .height(257.dp)
                .background(AppBackgroundDark, RoundedCornerShape(20.dp))
                .border(3.dp, OrangeAccent, RoundedCornerShape(20.dp))
                .testTag("offers_detail_sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the top corners are rounded, so the strip matches the card's upper corners and
            // meets the body with a straight edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .background(
                        OrangeAccent,
                        RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                    ),
            ) {
                // The bank name gets the "от" prefix and is centred across the whole strip, not
                // just the space left of the close button.
                Text(
                    text = "от ${offer.bankName}",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF282424),
                    style = CashbackTypography.titleMedium.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat,
                    ),
                    textAlign = TextAlign.Center,
                )
                // CenterEnd pins the close button to the end edge, whatever the title's length.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    // The content description gives screen readers a spoken label for the
                    // icon-only button.
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Закрыть",
                        tint = Color(0xFF282424),
                    )
                }
            }

            Spacer(modifier = Modifier.height(25.dp))
            Text(
                text = offer.productName,
                modifier = Modifier.fillMaxWidth(),
                color = TextHeaderWhite,
                style = CashbackTypography.titleMedium.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Montserrat,
                ),
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(31.dp))
            // The padding comes after fillMaxWidth, so the pill spans the card width minus 30 dp.
            // The height is set after the padding, so the pill is 46 dp tall.
            Surface(
                onClick = onAlreadyHaveCard,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .height(46.dp)
                    .testTag("offers_order_button"),
                shape = RoundedCornerShape(100.dp),
                color = PurpleSecondary,
            ) {
                OfferActionLabel(text = "У меня уже есть карта", color = Color.White)
            }

            Spacer(modifier = Modifier.height(15.dp))
            // This button differs from the one above only in its dark fill and its 1 dp
            // OrangePrimary outline.
            Surface(
                onClick = onNotInterested,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .height(46.dp)
                    .testTag("offers_not_interested_button"),
                shape = RoundedCornerShape(100.dp),
                color = AppBackgroundDark,
                border = BorderStroke(1.dp, OrangePrimary),
            ) {
                OfferActionLabel(text = "Не интересует", color = TextHeaderWhite)
            }

            // This spacer leaves a 25 dp bottom margin inside the fixed-height card.
            Spacer(modifier = Modifier.height(25.dp))
        }
    }
}

/** Centred one-line text of a dialog button. */
@Composable
private fun OfferActionLabel(text: String, color: Color) {
    // The Box fills the whole Surface, so centring puts the label in the middle of the button, not
    // just in its own bounds.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The label restyles bodyMedium to 16 sp Medium Montserrat, while the dialog's titles use
        // 20 sp SemiBold.
        Text(
            text = text,
            color = color,
            style = CashbackTypography.bodyMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Montserrat,
            ),
        )
    }
}
