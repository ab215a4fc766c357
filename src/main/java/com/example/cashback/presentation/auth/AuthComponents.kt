/*
 * Stateless Compose building blocks for the authentication screens: an input field, a primary
 * action button, a header row with a back arrow, and an underlined text link. The caller owns
 * every value and loading flag and receives user actions through callbacks. Each component takes a
 * test tag so UI tests can find it. All of them draw from the shared theme colours and the
 * Montserrat font.
 */
package com.example.cashback.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite

/**
 * Single-line, white-text input on a rounded dark background. The caller must feed each new string
 * from onValueChange back in as value, or typing will not appear.
 */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true
) {
    // The caller's modifier is applied first, then full width and the test tag are appended, so
    // the tag always sits on the field itself.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .testTag(testTag),
        textStyle = CashbackTypography.bodyMedium.copy(
            color = Color.White,
            textAlign = TextAlign.Start
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(Color.White),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FieldBackgroundDark, RoundedCornerShape(20.dp))
                    .padding(horizontal = 24.dp, vertical = 15.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder shows only while value is empty. For example, after the user
                // types one character, it disappears on the next recomposition.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = TextHeaderWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Montserrat,
                        textAlign = TextAlign.Start
                    )
                }
                // Box stacks its children at CenterStart, so the editable text and cursor are
                // drawn over the placeholder rather than beside it.
                innerTextField()
            }
        }
    )
}

/**
 * Full-width, 60dp pill-shaped button that shows a spinner in place of its label while loading.
 */
@Composable
fun AuthPrimaryButton(
    text: String,
    testTag: String,
    isLoading: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .testTag(testTag),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(100.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = OrangePrimary,
            disabledContainerColor = OrangePrimary.copy(alpha = 0.5f)
        )
    ) {
        // The spinner replaces the label, so the button's text is not shown while loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = AppBackgroundDark
            )
        } else {
            Text(
                text = text,
                color = AppBackgroundDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Montserrat
            )
        }
    }
}

/**
 * Fixed 36dp row holding a back arrow followed by a title. backTestTag lets screens give the arrow
 * a distinct tag but falls back to a shared default.
 */
@Composable
fun AuthHeader(
    title: String,
    onBack: () -> Unit,
    backTestTag: String = "auth_back_button"
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clickable modifier comes after size, so the tap target is only the 24dp icon. The
        // contentDescription serves as the accessibility label.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            modifier = Modifier
                .size(24.dp)
                .testTag(backTestTag)
                .clickable(onClick = onBack),
            tint = TextHeaderWhite
        )

        Spacer(Modifier.width(20.dp))

        Text(
            text = title,
            color = TextHeaderWhite,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Montserrat,
            textAlign = TextAlign.Start
        )
    }
}

/**
 * Orange, underlined, semibold text that acts as a tappable link.
 */
@Composable
fun AuthLink(
    text: String,
    testTag: String,
    onClick: () -> Unit
) {
    // The padding follows clickable, so the 4dp vertical padding lies inside the clickable area
    // and enlarges the touch target beyond the text height.
    Text(
        text = text,
        modifier = Modifier
            .testTag(testTag)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        color = OrangePrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Montserrat,
        letterSpacing = 0.09.em,
        textDecoration = TextDecoration.Underline
    )
}
