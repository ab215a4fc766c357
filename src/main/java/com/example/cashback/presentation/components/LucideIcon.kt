package com.example.cashback.presentation.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Иконка по имени из набора Lucide: "x", "list-filter", "ellipsis" (any other name shows the
 * ellipsis). The name is also the content description.
 */
@Composable
fun LucideIcon(name: String, tint: Color, size: Dp) {
    val icon = when (name) {
        "x" -> Icons.Default.Close
        "list-filter" -> Icons.Default.FilterList
        else -> Icons.Default.MoreHoriz
    }
    Icon(imageVector = icon, contentDescription = name, tint = tint, modifier = Modifier.size(size))
}
