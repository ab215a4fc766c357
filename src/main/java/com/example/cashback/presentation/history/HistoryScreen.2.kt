package com.example.cashback.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.R
import com.example.cashback.ui.theme.cashbackTypography
import com.example.cashback.ui.theme.montserrat
import com.example.cashback.ui.theme.textHeaderWhite

// A rounded chip with a label and either a clear button or a chevron icon.
@Composable
private fun FilterChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFilter: Boolean = false,
    onClear: (() -> Unit)? = null
) {
    // clickable comes before padding, so the padded area also responds to taps. A 100.dp corner
    // radius exceeds half the chip's height, which gives fully rounded pill ends.
    Box(
        modifier = modifier
            .background(
                color = Color(0xFF4A4646),
                shape = RoundedCornerShape(100.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 10.dp gap separates the label from the trailing ✕ or chevron.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A single line with ellipsis keeps long labels from making the chip taller.
            Text(
                text = text,
                style = cashbackTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = montserrat
                ),
                color = textHeaderWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            
            // The ✕ appears only when isFilter is true and onClear is non-null; otherwise the
            // chevron shows. The ✕ has its own clickable, so a tap on it calls onClear rather than
            // the chip's onClick.
            if (isFilter && onClear != null) {
                // Кнопка сброса фильтра - крестик
                Text(
                    text = "✕",
                    style = cashbackTypography.bodyMedium.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = montserrat
                    ),
                    color = textHeaderWhite,
                    modifier = Modifier.clickable { onClear() }
                )
                          } else {
                  Icon(
                      painter = painterResource(R.drawable.ic_chevron_down),
                      contentDescription = null,
                      modifier = Modifier.size(12.dp),
                      tint = androidx.compose.ui.graphics.Color.White
                  )
              }
        }
    }
}
