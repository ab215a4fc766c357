/*
 * Draws a bank logo centred on a square tile with rounded corners, filled with the given
 * background colour. The logo resource comes from getBankLogoRes, and the bank name also serves as
 * the image's content description. The logo defaults to half the tile's size, so size 50.dp gives
 * a 25.dp logo.
 */
package com.example.cashback.presentation.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.cashback.presentation.shop.getBankLogoRes

/**
 * Логотип банка [name] на плашке [background]. A null [tint] keeps the logo's own colours; an
 * unknown or null name shows the default bank logo.
 */
@Composable
fun IconBadge(
    name: String?,
    background: Color,
    tint: Color?,
    size: Dp,
    iconSize: Dp = size / 2,
    cornerRadius: Dp = 8.dp
) {
    // Clip comes before background, so the fill follows the rounded corners. A cornerRadius of
    // half of size or more turns the square tile into a circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius))
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        // A null name leaves contentDescription null, so accessibility services treat the logo as
        // decorative. A tint paints every opaque pixel of the logo in that single colour.
        Image(
            painter = painterResource(id = getBankLogoRes(name)),
            contentDescription = name,
            colorFilter = tint?.let { ColorFilter.tint(it) },
            modifier = Modifier.size(iconSize)
        )
    }
}
