/*
 * Draws a four-tab bottom bar that follows the current destination of a NavController and
 * highlights the matching tab. The back stack entry is read as Compose state, so the bar
 * recomposes whenever navigation changes the top destination. The route is mapped to one of four
 * tab keys, and each key is compared against a fixed string to decide selection. Every tab's click
 * lambda is remembered per NavController and calls navigateToTab, which only for "main" pops the
 * stack back to "main" before navigating. NavigationItem draws one icon above its label, and both
 * are tinted orange when the tab is selected.
 */
package com.example.cashback.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.cashback.R
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite

@Composable
fun BottomNavigationBar(
    navController: NavController,
    modifier: Modifier = Modifier
) {
    // 1. Подписываемся на текущий экран
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The route is null while the back stack has no entry yet, and selectedTabFor then falls back
    // to "main".
    val currentRoute = navBackStackEntry?.destination?.route
    // The result is always one of "main", "cards", "offers" or "history", so exactly one tab is
    // highlighted on every screen.
    val selectedTab = selectedTabFor(currentRoute)

    // Bottom navigation bar insets pad the surface so the 56dp row sits above the system
    // navigation bar instead of under it.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom)),
        color = AppBackgroundDark,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp
    ) {
        // SpaceBetween with the 20dp horizontal padding pins the first and last tabs near the
        // edges and spreads the middle two evenly.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 2. Кнопка "Главная" -> ведет на "main"
            NavigationItem(
                iconRes = R.drawable.ic_home,
                label = "Главная",
                isSelected = selectedTab == "main",
                onSelected = remember(navController) {
                    { navigateToTab(navController, "main") }
                },
                tag = "bottom_nav_home"
            )

            // 3. Кнопка "Карты" -> ведет на "cards"
            NavigationItem(
                iconRes = R.drawable.ic_cards,
                label = "Карты",
                isSelected = selectedTab == "cards",
                onSelected = remember(navController) {
                    { navigateToTab(navController, "cards") }
                },
                tag = "bottom_nav_cards"
            )

            // 4. Кнопка "Предложения" -> ведет на "offers"
            NavigationItem(
                iconRes = R.drawable.ic_offers,
                label = "Предложения",
                isSelected = selectedTab == "offers",
                onSelected = remember(navController) {
                    { navigateToTab(navController, "offers") }
                },
                tag = "bottom_nav_offers"
            )

            // 5. Кнопка "История" -> ведет на "history"
            NavigationItem(
                iconRes = R.drawable.ic_history,
                label = "История",
                isSelected = selectedTab == "history",
                onSelected = remember(navController) {
                    { navigateToTab(navController, "history") }
                },
                tag = "bottom_nav_history"
            )
        }
    }
}

/**
 * Unknown routes fall to "main". For example, "offer/42" matches the prefix check and keeps Offers
 * highlighted on a detail screen, while "settings" or null highlights Главная.
 */
private fun selectedTabFor(route: String?): String {
    return when {
        route == "cards" -> "cards"
        route == "offers" -> "offers"
        // Comparing with true turns a null route into false, so a null route cannot match here.
        route?.startsWith("offer/") == true -> "offers"
        route == "history" -> "history"
        else -> "main"
    }
}

// Логика переключения вкладок
private fun navigateToTab(navController: NavController, route: String) {
    // Tabs other than "main" are pushed on top of whatever is current. Going from cards to offers
    // and back to cards therefore stacks three entries.
    navController.navigate(route) {
        // При переходе на главную сбрасываем историю до "main"
        if (route == "main") {
            // Everything above "main" is removed and its saved state kept, so Главная always
            // returns to the root entry instead of piling copies.
            popUpTo("main") {
                inclusive = false // Не удаляем main, только всё, что над ним
                saveState = true
            }
        }
        // Не создаем копии экранов при повторном нажатии
        launchSingleTop = true
    }
}

@Composable
fun NavigationItem(
    iconRes: Int,
    label: String,
    isSelected: Boolean,
    onSelected: () -> Unit,
    tag: String? = null,
) {
    // clickable comes before padding, so the padded area around the icon and label also responds
    // to taps.
    Column(
        modifier = Modifier
            .clickable(onClick = onSelected)
            .then(
                if (tag != null) {
                    // A tag is applied only when given, which lets tests find each tab by names
                    // like "bottom_nav_home".
                    Modifier.testTag(tag)
                } else {
                    // The empty Modifier leaves the chain unchanged when no tag is passed.
                    Modifier
                },
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description, and the tint follows the same
        // selected/unselected rule as the text below it.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = if (isSelected) OrangePrimary else TextHeaderWhite
        )
        // bodyMedium is copied with a 10sp size, and the weight switches to SemiBold only for the
        // selected tab.
        Text(
            text = label,
            color = if (isSelected) OrangePrimary else TextHeaderWhite,
            style = CashbackTypography.bodyMedium.copy(
                fontSize = 10.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}
