/*
 * Shows the splash screen as one full-screen box painted with SplashBackground, holding a single
 * combined logo image centred at a fixed 295×237 dp. Both the box and the image carry test tags
 * that UI tests can find.
 */
package com.example.cashback.presentation.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.example.cashback.R
import com.example.cashback.ui.theme.SplashBackground

@Composable
fun SplashScreen(navController: NavController) {
    // TopStart is only the default placement for children, and the logo overrides it with its own
    // align(Center).
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SplashBackground)
            .testTag("splash_screen"),
        contentAlignment = Alignment.TopStart
    ) {
        // Логотип
        Image(
            painter = painterResource(id = R.drawable.splash_combined),
            contentDescription = "Cashback text",
            modifier = Modifier
                .align(Alignment.Center).width(295.dp).height(237.dp).testTag("splash_image")
        )
    }
}
