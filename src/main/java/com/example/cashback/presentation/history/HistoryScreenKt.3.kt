package com.example.cashback.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.SystemFontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.ui.theme.cashbackTypography
import com.example.cashback.ui.theme.montserrat
import com.example.cashback.ui.theme.orangePrimary
import com.example.cashback.ui.theme.textHeaderWhite
import java.util.Locale

/**
 * One purchase row with a letter icon, shop name and category, and price with bank and cashback on
 * the right.
 */
@Composable
private fun PurchaseItemContent(
    item: PurchaseHistoryItem
) {
    // Compose measures unweighted children first, so the price column and both spacers keep their
    // full width, and the weighted name column gets what is left: 45 dp icon + 15 dp + 24 dp are
    // always reserved.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Иконка с первой буквой магазина
        Box(
            modifier = Modifier
                .size(45.dp)
                .background(Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // take(1) on an empty shopName yields an empty string, so the circle stays blank; the
            // "Покупка" fallback below applies only to the name text.
            Text(
                text = item.shopName.take(1).uppercase(),
                color = Color(0xFF282424),

                style = cashbackTypography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = montserrat
                )
            )
        }

        Spacer(Modifier.width(15.dp))

        // Название и категория
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Название магазина в одну строку
            Text(
                text = item.shopName.ifEmpty { "Покупка" },
                color = textHeaderWhite,

                maxLines = 1,
                overflow = TextOverflow.Ellipsis,

                style = cashbackTypography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = montserrat

                )
            )

            // Категория в одну строку
            Text(
                text = item.category,
                color = Color(0xFFC3C2C2),

                maxLines = 1,

                style = cashbackTypography.bodyMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = montserrat

                )
            )

        }

        Spacer(Modifier.width(24.dp))

        // Цена и кешбэк
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text(
                text = formatMoney(item.price),

                color = textHeaderWhite,

                maxLines = 1,

                style = cashbackTypography.bodyLarge.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Roboto,
                    letterSpacing = 0.09.em


                )
            )
            // Bank and cashback share one line under the price, right-aligned with it by the
            // enclosing column.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = item.bank,
                    style = cashbackTypography.bodyMedium.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = montserrat


                    ),
                    color = orangePrimary
                )
                // Locale.US fixes the decimal separator to a dot on every device locale, so 12.5
                // is shown as "+12.50₽".
                Text(
                    text = "+${String.format(Locale.US, "%.2f", item.cashback)}₽",
                    color = Color(0xFFC3C2C2),
                    style = cashbackTypography.bodyMedium.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Roboto,
                        letterSpacing = 0.09.em

                    )
                )
            }
        }
    }
}

/**
 * This is only an alias for FontFamily.Default, so no font file is loaded and the text uses the
 * system default family.
 */
private val Roboto: SystemFontFamily = FontFamily.Default
