/*
 * Maps a shop category name to a Material icon by exact match on the lowercased name, falling back
 * to Storefront.
 */
package com.example.cashback.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.LocalCafe
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

fun getCategoryIcon(category: String?): ImageVector {
    // "АЗС" lowercases to "азс" and gets LocalGasStation. A null category skips lowercase() and,
    // like any unlisted name, lands in else.
    return when (category?.lowercase()) {
        "супермаркет" -> Icons.Default.ShoppingCart
        "аптека" -> Icons.Default.LocalPharmacy
        "фастфуд" -> Icons.Default.Fastfood
        "кафе" -> Icons.Default.LocalCafe
        "азс" -> Icons.Default.LocalGasStation
        "одежда" -> Icons.Default.ShoppingBag
        "электроника" -> Icons.Default.Devices
        else -> Icons.Default.Storefront
    }
}
