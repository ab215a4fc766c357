package com.example.cashback.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite

// Заголовок — sticky item в LazyColumn
internal val stickyHeaderContent: @Composable LazyItemScope.(Int) -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppBackgroundDark)
            .padding(top = 20.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The Box aligns content TopStart, but fillMaxWidth with TextAlign.Center still centres
        // the title horizontally. The opaque Box background keeps list items that scroll under
        // this sticky header from showing through. UI tests look up the header by the
        // main_nearby_header tag, so renaming it breaks those lookups. The Int item parameter is
        // ignored, so the header looks the same at any index.
        Text(
            text = "Магазины рядом",
            modifier = Modifier
                .fillMaxWidth()
                .testTag("main_nearby_header"),
            color = TextHeaderWhite,
            textAlign = TextAlign.Center,
            style = CashbackTypography.headlineLarge
        )
    }
}

// Скелетон магазина — элемент LazyColumn
internal val skeletonItemContent: @Composable LazyItemScope.(Int) -> Unit = {
    NearbyShopSkeleton(
        modifier = Modifier.padding(start = 15.dp, top = 15.dp, end = 15.dp)
    )
}

// Иконка закрытия
internal val closeIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        tint = Color(0xFF282424)
    )
}

// Ничего не найдено
internal val noResultsContent: @Composable ColumnScope.() -> Unit = {
    val bodyMediumMonts = CashbackTypography.bodyMedium.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = Montserrat,
    )
    Text(
        text = "Ничего не найдено",
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
        color = Color.Gray,
        style = bodyMediumMonts,
    )
}
