/*
 * Colour constants as fully opaque 0xAARRGGBB literals: a purple and pink set, then the dark
 * palette used for backgrounds, text, fields and accents.
 */
package com.example.cashback.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

val SplashBackground = Color(0xFF282424)
/**
 * Same value as SplashBackground but a separate constant, so changing one leaves the other alone.
 */
val AppBackgroundDark = Color(0xFF282424)

val TextHeaderWhite = Color(0xFFFCFCFC)
val TextSecondaryGrey = Color(0xFFB8B7B7)
val FieldBackgroundDark = Color(0xFF4A4646)

val OrangePrimary = Color(0xFFFFAC12)
val PurpleSecondary = Color(0xFF3C20B0)
val DangerRed = Color(0xFFFF3724)

/**
 * Each role alias takes the value of its base constant, so changing the base also changes the
 * alias. Note that AppBackgroundLight is the dark field colour.
 */
val AppPrimary = OrangePrimary
val AppAccentPurple = PurpleSecondary
val AppError = DangerRed
val AppBackgroundLight = FieldBackgroundDark
val AppTextSecondary = TextSecondaryGrey
val TextPrimaryDark = TextHeaderWhite
val TextSecondaryDark = TextSecondaryGrey
val FieldPlaceholderDark = Color(0xFF8A8686)
val textBodyWhite = Color(0xFFE6E5E5)
val surfaceCard = Color(0xFF363232)
val cashbackGreen = Color(0xFF3DDC84)
