package com.example.cashback.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.cashbackTypography
import com.example.cashback.ui.theme.montserrat
import com.example.cashback.ui.theme.textHeaderWhite

/**
 * The big value uses the platform default family, while labels use montserrat.
 */
private val Roboto = FontFamily.Default

@Composable
private fun StatBoard(value: String, label: String, modifier: Modifier = Modifier) {
    // The shadow comes before the background, and both use the same 20.dp shape, so the shadow
    // follows the rounded card. Padding comes last so it insets the content inside the filled
    // area.
    androidx.compose.foundation.layout.Column(
        modifier = modifier
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(20.dp)
            )
            .background(
                color = Color(0xFF4A4646),
                shape = RoundedCornerShape(20.dp)
            )
            .padding(start = 10.dp, top = 11.dp, end = 10.dp, bottom = 12.dp)
    ) {
        // Big value
        Text(
            text = value,
            color = textHeaderWhite,
            style = cashbackTypography.bodyLarge.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Roboto,
                lineHeight = 23.sp
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Label
        Text(
            text = label,
            color = Color(0xFFC3C2C2),
            style = cashbackTypography.bodyMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = montserrat,
                lineHeight = 20.sp
            )
        )
        // The 100.dp corner radius is more than half the 9.dp height, so both ends of the bar are
        // fully rounded.
        Spacer(modifier = Modifier.height(13.dp))
        // Progress bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(9.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(Color(0xFFFFAF19))
        )
    }
}

@Composable
private fun FilterDropdown(
    title: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button, so only picking an option or dismissing ends the choice. The
    // dialog never hides itself; the caller must stop showing it in onSelect or onDismiss.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = title,
                style = cashbackTypography.titleMedium.copy(
                    fontFamily = montserrat,
                    fontWeight = FontWeight.SemiBold
                ),
                color = textHeaderWhite
            )
        },
        text = {
            Column {
                // With clickable before padding, the 10.dp vertical padding is part of the tap
                // area. An empty list leaves the body blank.
                options.forEach { option ->
                    Text(
                        text = option,
                        style = cashbackTypography.bodyMedium.copy(
                            fontFamily = montserrat
                        ),
                        color = textHeaderWhite,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(option) }
                            .padding(vertical = 10.dp)
                    )
                }
            }
        },
        confirmButton = {},
        containerColor = Color(0xFF4A4646)
    )
}
