/*
 * Shows a modal bottom sheet where the user checks a shop's MCC code, optionally edits it, and
 * confirms it. The sheet switches between a read-only display of `mcc` and a numeric text field,
 * using the local `isEditing` flag. The bottom Save button passes the current text to `onSave`.
 * Every close path goes through `hideSheet`, which briefly sets `allowHide` so that the sheet
 * state's `confirmValueChange` lets the sheet reach Hidden; `onDismiss` runs only once the sheet
 * is no longer visible. A separate button opens a nested bank picker, and choosing a bank there
 * launches that bank's app through `BankAppLauncher`.
 */
package com.example.cashback.presentation.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.cashback.data.repository.CardsRepository
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.FieldBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite

import kotlinx.coroutines.launch

/**
 * Holds all of its state in `remember` slots, so the edited MCC, the edit mode and the picker
 * visibility live only while the sheet is in composition. The caller learns the result only
 * through `onSave` and `onDismiss`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditMccBottomSheet(
    currentMcc: String,
    shopName: String,
    cardsRepository: CardsRepository,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Gate read by `confirmValueChange`: while false, any change of the sheet to Hidden is
    // refused. Only `hideSheet` sets it to true.
    val allowHide = remember { mutableStateOf(false) }
    // With `skipPartiallyExpanded` the sheet has just Expanded and Hidden. For example, a move to
    // Expanded is always accepted, and a move to Hidden is accepted only while `allowHide` is
    // true.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { newValue ->
            newValue != SheetValue.Hidden || allowHide.value
        }
    )
    // Scope tied to this composition; it runs the suspending `sheetState.hide()` from click
    // callbacks.
    val scope = rememberCoroutineScope()
    // Read here because a composition local cannot be read inside the non-composable
    // bank-selection callback that needs it.
    val context = LocalContext.current

    // `invokeOnCompletion` runs whether `hide()` finished or was cancelled. The visibility check
    // means a cancelled hide that leaves the sheet showing does not call `onDismiss`.
    val hideSheet: () -> Unit = {
        scope.launch {
            // Must be set before `hide()` starts, or `confirmValueChange` would reject the Hidden
            // target.
            allowHide.value = true
            sheetState.hide()
        }.invokeOnCompletion {
            // Reset so that later changes to Hidden are gated again.
            allowHide.value = false
            if (!sheetState.isVisible) onDismiss()
        }
    }

    // False shows the large MCC display with the "Изменить" link; true shows the editable field.
    var isEditing by remember { mutableStateOf(false) }
    // Working copy seeded from `currentMcc`. `remember` has no key, so a new `currentMcc` passed
    // while the sheet stays composed does not reset it. Edits reach the caller only through
    // `onSave`.
    var mcc by remember { mutableStateOf(currentMcc) }
    // Drives the nested `BankSelectionBottomSheet` at the end of this sheet's content.
    val showBankSheet = remember { mutableStateOf(false) }
    // Passed as refreshKey. Nothing in this function writes it, so the picker always
    // receives 0 from here.
    val bankRefreshKey = remember { mutableStateOf(0) }

    // Scrim taps and back presses arrive as `onDismissRequest`, so they share the same
    // flag-and-hide path as the close icon and the Cancel button.
    ModalBottomSheet(
        onDismissRequest = hideSheet,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = AppBackgroundDark
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Uses the same top corner radius as the sheet so the header fills its rounded top
            // edge.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = Color(0xFF383435)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .padding(horizontal = 15.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same width as the 24dp close icon, so with `SpaceBetween` the title sits
                    // centred between equal-width ends.
                    Spacer(modifier = Modifier.width(24.dp))
                    Text(
                        text = "Проверка MCC",
                        color = TextHeaderWhite,
                        style = CashbackTypography.headlineLarge.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat
                        )
                    )
                    // Closes through `hideSheet`; nothing is saved.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Закрыть",
                        modifier = Modifier
                            .size(24.dp)
                            .clickable(onClick = hideSheet),
                        tint = TextHeaderWhite
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `weight(1f)` lets the instruction wrap and leaves room for the fixed-height
                    // bank button on the right.
                    Text(
                        text = "Сверьте MCC код в приложении банка",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFB8B7B7),
                        style = CashbackTypography.bodyLarge.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = Montserrat
                        )
                    )
                    Spacer(modifier = Modifier.width(15.dp))
                    // Only sets the flag; the picker itself is composed in the `showBankSheet`
                    // block below.
                    OutlinedButton(
                        onClick = { showBankSheet.value = true },
                        modifier = Modifier.height(33.dp),
                        shape = RoundedCornerShape(100.dp),
                        border = BorderStroke(1.dp, TextHeaderWhite),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = TextHeaderWhite
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                    ) { openBankLabelWithIcon() }
                }

                Spacer(modifier = Modifier.height(25.dp))

                // Display mode shows the working `mcc`, including any edit already confirmed with
                // the field's "Сохранить".
                if (!isEditing) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "MCC",
                                color = Color(0xFFC3C2C2),
                                style = CashbackTypography.displayLarge.copy(
                                    fontSize = 46.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = Montserrat
                                )
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                mcc,
                                color = TextHeaderWhite,
                                style = CashbackTypography.displayLarge.copy(
                                    fontSize = 46.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = Montserrat
                                )
                            )
                        }
                        // Takes the leftover width so the link is pushed to the right edge.
                        Spacer(modifier = Modifier.weight(1f))
                        // The only way into edit mode.
                        Text(
                            text = "Изменить",
                            modifier = Modifier
                                .clickable { isEditing = true }
                                .padding(vertical = 8.dp),
                            color = OrangePrimary,
                            maxLines = 1,
                            style = CashbackTypography.bodyLarge.copy(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = Montserrat,
                                textDecoration = TextDecoration.Underline
                            )
                        )
                    }
                } else {
                    // Each keystroke is written straight to `mcc` with no filtering in
                    // `onValueChange`. The `Number` keyboard type only chooses which keyboard is
                    // offered.
                    BasicTextField(
                        value = mcc,
                        onValueChange = { mcc = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = CashbackTypography.displayLarge.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Montserrat,
                            color = Color.White
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        decorationBox = { innerTextField ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        FieldBackgroundDark,
                                        shape = RoundedCornerShape(20.dp)
                                    )
                                    .padding(horizontal = 20.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.CenterStart
                                ) {
                                    // When the text is empty, draws a large "|" behind the inner
                                    // field in the same Box so the empty field still shows a
                                    // cursor mark.
                                    if (mcc.isEmpty()) {
                                        Text(
                                            text = "|",
                                            color = Color.White,
                                            fontSize = 46.sp,
                                            fontFamily = Montserrat
                                        )
                                    }
                                    // The actual editable text, drawn inside the custom decoration
                                    // row.
                                    innerTextField()
                                }

                                Spacer(modifier = Modifier.width(12.dp))
                                // This in-field link only leaves edit mode; it does not call
                                // `onSave` or close the sheet.
                                Text(
                                    text = "Сохранить",
                                    modifier = Modifier.clickable {
                                        // Blank text keeps the field open. For example, "" or "  "
                                        // fail `isNotBlank`, while "5411" returns to display mode.
                                        if (mcc.isNotBlank()) {
                                            isEditing = false
                                        }
                                    },
                                    color = Color(0xFFB8B7B7),
                                    maxLines = 1,
                                    style = CashbackTypography.bodyLarge.copy(
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = Montserrat,
                                        textDecoration = TextDecoration.Underline
                                    )
                                )
                            }
                        }
                    )
                }

                Spacer(Modifier.height(25.dp))

                // Static hint about when the value should be changed; it is shown in both modes.
                Text(
                    "Изменяйте значение в поле ввода, только если ваш банк определил другой MCC код",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFB8B7B7),
                    textAlign = TextAlign.Start,
                    lineHeight = 16.sp,
                    style = CashbackTypography.bodyMedium.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Montserrat
                    )
                )
                Spacer(Modifier.height(35.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Closes without calling `onSave`, so an edited `mcc` is dropped along with
                    // the sheet's state.
                    OutlinedButton(
                        onClick = hideSheet,
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp),
                        shape = RoundedCornerShape(100.dp),
                        border = BorderStroke(3.dp, OrangePrimary),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = TextHeaderWhite
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) { cancelLabel() }

                    // Works in both modes. In edit mode it saves the field's current text
                    // directly, without the in-field "Сохранить" step.
                    Button(
                        onClick = {
                            if (mcc.isNotBlank()) {
                                // Called before hiding, so the caller gets the value while the
                                // sheet is still shown. `onDismiss` follows later, from
                                // `hideSheet`'s completion handler.
                                onSave(mcc)
                                hideSheet()
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(46.dp),
                        shape = RoundedCornerShape(100.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PurpleSecondary),
                        contentPadding = PaddingValues(0.dp)
                    ) { saveLabel() }
                }
            }
        }

        // Composed inside this sheet's content, so the picker exists only while this sheet does.
        // Both dismissing it and picking a bank clear the flag, so it closes either way.
        if (showBankSheet.value) {
            BankSelectionBottomSheet(
                cardsRepository = cardsRepository,
                onDismiss = { showBankSheet.value = false },
                onBankSelected = { selectedBank ->
                    showBankSheet.value = false
                    BankAppLauncher.openBankApp(context, selectedBank)
                },
                refreshKey = bankRefreshKey.value
            )
        }
    }
}
