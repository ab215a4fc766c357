/*
 * Draws a nearby shop as a tappable card, plus a loading placeholder of the same shape and colour.
 * NearbyShopCard holds no state: it reads name, distance, category and MCC from NearbyShop and
 * passes every gesture to the caller's lambdas. Distance text comes from formatDistance, which
 * switches from metres to kilometres at 1000. NearbyShopSkeleton reuses the card's corner radius
 * and background, so a loading list looks like the cards that replace it.
 */
package com.example.cashback.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.data.model.NearbyShop
import com.example.cashback.ui.TestTags
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite
import com.example.cashback.ui.theme.TextSecondaryGrey
import java.util.Locale

/**
 * Карточка заведения: название, категория, MCC и расстояние.
 * Нажатие на карточку — оплата по MCC заведения; долгое нажатие и нажатие на название
 * (если [onTitleClick] задан) передаются вызывающему; в режиме редактирования карточка обведена.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NearbyShopCard(
    shop: NearbyShop,
    onMakePayment: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: () -> Unit = {},
    isEditMode: Boolean = false,
    onTitleClick: (() -> Unit)? = null,
    testTag: String = TestTags.MAIN_NEARBY_SHOP_CARD,
) {
    // combinedClickable spans the whole card: a tap calls onMakePayment and a long press
    // onLongClick. Edit mode only adds the orange 2 dp border and changes no click behaviour.
    // testTag defaults to the main-screen tag, and callers may pass their own.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag(testTag)
            .combinedClickable(onClick = onMakePayment, onLongClick = onLongClick),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF383435),
        border = if (isEditMode) BorderStroke(2.dp, OrangePrimary) else null
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // weight(1f) gives the title all width left after the distance, so a long name is cut
            // with an ellipsis on one line and the distance stays visible.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When onTitleClick is set, taps on the name go to it, and the card's payment
                // click does not fire for them, because the inner clickable consumes the tap. When
                // it is null, the name is plain text and taps reach the card.
                Text(
                    text = shop.name,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier),
                    color = TextHeaderWhite,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = CashbackTypography.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Montserrat
                    )
                )
                // The distance is left out when the shop has none. Values are whole metres: 850
                // shows as '850 м', 999 as '999 м', 1234 as '1.2 км' and 15600 as '15.6 км'.
                // Locale.US keeps the decimal separator a dot.
                shop.distance?.let { meters ->
                    Text(
                        text = formatDistance(meters),
                        modifier = Modifier.padding(start = 10.dp),
                        color = TextSecondaryGrey,
                        style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontFamily = Montserrat)
                    )
                }
            }
            // A null category falls back to 'Без категории', and the MCC is always shown after the
            // dot separator.
            Text(
                text = "${shop.category ?: "Без категории"} · MCC ${shop.mcc}",
                color = TextSecondaryGrey,
                style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontFamily = Montserrat)
            )
        }
    }
}

// Расстояние: до километра в метрах, дальше — в километрах с одним знаком.
private fun formatDistance(meters: Int): String =
    if (meters < 1000) "$meters м" else String.format(Locale.US, "%.1f км", meters / 1000.0)

/** Заглушка карточки заведения, пока список загружается. */
@Composable
fun NearbyShopSkeleton(modifier: Modifier = Modifier) {
    // The fixed height stands in for the two text lines it replaces; the shape and colour match
    // NearbyShopCard.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .testTag(TestTags.MAIN_NEARBY_SKELETON),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF383435)
    ) {
        // The two bars at 60% and 40% width mimic the title line and the category/MCC line.
        Column(modifier = Modifier.padding(horizontal = 15.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(modifier = Modifier.fillMaxWidth(0.6f).height(14.dp), shape = RoundedCornerShape(7.dp), color = FieldBackgroundDark) {}
            Surface(modifier = Modifier.fillMaxWidth(0.4f).height(10.dp), shape = RoundedCornerShape(5.dp), color = FieldBackgroundDark) {}
        }
    }
}
