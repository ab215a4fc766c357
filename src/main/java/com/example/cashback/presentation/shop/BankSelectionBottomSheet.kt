/*
 * Shows a modal bottom sheet that loads the user's cards, reduces them to distinct bank names, and
 * lays those names out as a three-column grid of tiles that always ends with an "add" tile. The
 * sheet state rejects any move to Hidden unless allowHide is set, so closing goes through hide(),
 * which animates the sheet away and only then calls onDismiss. Tapping a bank tile records the
 * open with BankOpenCounter, the same object that orders the list on load, and then passes the
 * name to onBankSelected. getBankTileLogoRes chooses each tile's logo, giving several spellings of
 * one bank a dedicated drawable and handing all other names to getBankLogoRes.
 */
package com.example.cashback.presentation.shop

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cashback.R
import com.example.cashback.data.repository.CardsRepository
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.TextHeaderWhite
import kotlinx.coroutines.launch

/**
 * Changing refreshKey reruns the loading effect and reloads the banks. onAddBank is only invoked;
 * the sheet stays open and does not reload by itself.
 */
@Composable
fun BankSelectionBottomSheet(
    cardsRepository: CardsRepository,
    onDismiss: () -> Unit,
    onBankSelected: (String) -> Unit,
    onAddBank: () -> Unit = {},
    refreshKey: Int = 0
) {
    val context = LocalContext.current
    // The sheet may only be hidden when hiding is started from code
    var allowHide by remember { mutableStateOf(false) }
    // skipPartiallyExpanded gives the sheet no half-height stop. confirmValueChange accepts every
    // target except Hidden, and accepts Hidden only while allowHide is true, which only hide()
    // sets.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || allowHide }
    )
    val scope = rememberCoroutineScope()

    // banks starts empty, and isLoading starts true, so the spinner shows before the first load
    // finishes rather than an empty grid.
    var banks by remember { mutableStateOf<List<String>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on refreshKey, so this runs on first composition and again each time the key changes.
    // If the result is not a success, banks keeps its earlier value (empty on the first load), but
    // isLoading is still cleared, so the grid may show only the add tile.
    LaunchedEffect(refreshKey) {
        isLoading = true
        cardsRepository.getUserCards()
            .onSuccess { cards ->
                val uniqueBanks = cards.map { it.bank }.distinct()
                banks = BankOpenCounter.sortByFrequency(context, uniqueBanks)
            }
        isLoading = false
    }

    // allowHide is set inside the coroutine just before hide() so that confirmValueChange accepts
    // the move to Hidden. invokeOnCompletion resets the flag whether the animation finished or was
    // cancelled. onDismiss runs only if the sheet really ended up invisible, so an interrupted
    // hide does not dismiss a sheet that is still on screen.
    fun hide() {
        scope.launch {
            allowHide = true
            sheetState.hide()
        }.invokeOnCompletion {
            allowHide = false
            if (!sheetState.isVisible) {
                onDismiss()
            }
        }
    }

    val sheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    // Dismiss requests are routed through hide() so they pass the allowHide gate.
    ModalBottomSheet(
        onDismissRequest = { hide() },
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = AppBackgroundDark
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("bank_select_sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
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
                    // This 24dp spacer balances the 24dp close icon on the other side, so
                    // SpaceBetween leaves the title centred in the header.
                    Spacer(modifier = Modifier.width(24.dp))
                    Text(
                        text = "Выберите Банк",
                        color = TextHeaderWhite,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            fontFamily = Montserrat,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 20.sp,
                            lineHeight = 24.sp
                        )
                    )
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Закрыть",
                        modifier = Modifier
                            .size(24.dp)
                            .clickable { hide() },
                        tint = TextHeaderWhite
                    )
                }
            }

            // The grid is capped at 320dp and scrolls beyond that. Because padding comes after
            // verticalScroll, the padding sits inside the scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 15.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (isLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(72.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = OrangePrimary
                        )
                    }
                } else {
                    // An add tile with an empty name and isAdd set is always appended after the
                    // banks. For example, 4 banks give 5 tiles, laid out as a row of 3 and a row
                    // of 2.
                    val bankTiles = banks.map { BankTileData(it, false) } + BankTileData("", true)
                    bankTiles.chunked(3).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowItems.forEach { item ->
                                if (item.isAdd) {
                                    AddBankTile(
                                        modifier = Modifier.weight(1f),
                                        onClick = onAddBank
                                    )
                                } else {
                                    // The open is registered before the selection callback runs,
                                    // so the count is recorded even if the caller closes the sheet
                                    // in response.
                                    BankTile(
                                        bankName = item.name,
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                            BankOpenCounter.registerOpen(context, item.name)
                                            onBankSelected(item.name)
                                        }
                                    )
                                }
                            }
                            // The last row is padded with weighted spacers so its tiles keep
                            // one-third width. For example, a row of 2 tiles gets 1 spacer, and a
                            // full row of 3 gets none.
                            repeat(3 - rowItems.size) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A null name gives the default logo. Otherwise, a case-insensitive substring match on any of four
 * spellings selects the dedicated tile drawable, and every other name falls through to
 * getBankLogoRes.
 */
fun getBankTileLogoRes(bankName: String?): Int {
    if (bankName == null) return R.drawable.ic_default_bank_logo
    val isTBank = bankName.contains("т банк", ignoreCase = true)
        || bankName.contains("тинькофф", ignoreCase = true)
        || bankName.contains("t-bank", ignoreCase = true)
        || bankName.contains("т-банк", ignoreCase = true)
    if (isTBank) return R.drawable.ic_tbank_tile
    return getBankLogoRes(bankName)
}

@Composable
private fun BankTile(
    bankName: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Background and border are applied before clickable, and padding after it, so the click area
    // and ripple cover the whole 72dp tile while the content is inset. Content is bottom-aligned
    // so the names line up across a row.
    Column(
        modifier = modifier
            .height(72.dp)
            .testTag("bank_select_tile")
            .background(Color(0xFF282424), RoundedCornerShape(10.dp))
            .border(
                border = BorderStroke(2.dp, Color(0xFF343434)),
                shape = RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo box is 40 by 38dp, and Fit scales the drawable to fit inside it without
        // cropping or distorting it.
        Image(
            painter = painterResource(id = getBankTileLogoRes(bankName)),
            contentDescription = bankName,
            modifier = Modifier.size(width = 40.dp, height = 38.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(4.dp))
        // maxLines = 1 keeps every tile the same height; a name too long for the tile width is cut
        // off rather than wrapped.
        Text(
            text = bankName,
            color = TextHeaderWhite,
            maxLines = 1,
            style = TextStyle(
                fontFamily = Montserrat,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
                lineHeight = 15.sp
            )
        )
    }
}

@Composable
private fun AddBankTile(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The height, colours, border and padding repeat those of BankTile so the add tile lines up
    // with the bank tiles in the same row.
    Column(
        modifier = modifier
            .height(72.dp)
            .background(Color(0xFF282424), RoundedCornerShape(10.dp))
            .border(
                border = BorderStroke(2.dp, Color(0xFF343434)),
                shape = RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 38dp icon matches the logo height in BankTile, so the "Добавить" label sits on the
        // same baseline as the bank names.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Добавить банк",
            modifier = Modifier.size(38.dp),
            tint = OrangePrimary
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Добавить",
            color = TextHeaderWhite,
            maxLines = 1,
            style = TextStyle(
                fontFamily = Montserrat,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
                lineHeight = 15.sp
            )
        )
    }
}
