/*
 * Shows the user's purchase history as a list whose rows can be swiped to edit or delete.
 * HistoryScreen reads the view model's state, flattens its day groups into one list, and passes it
 * with callbacks to HistoryScreenContent. That composable shows a profile button, a heading, and
 * either an empty message or a keyed lazy list of SwipeablePurchaseItem rows. Edit sends the
 * purchase id as a string at once. Delete only stores the purchase in local state, which opens a
 * confirmation dialog, and only the confirm button calls the view model's deletePurchase with the
 * integer id. FilterChip is a standalone pill with a clear mark or a chevron.
 */
package com.example.cashback.presentation.history

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.example.cashback.R
import com.example.cashback.data.remote.response.PurchaseHistoryItem
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.ui.theme.AppAccentPurple
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.AppBackgroundLight
import com.example.cashback.ui.theme.AppTextSecondary
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite

import java.text.NumberFormat
import java.util.Locale

/**
 * The default view model is built from the container's purchaseRepository inside a viewModel
 * factory, which runs only when no HistoryViewModel exists yet for the current
 * ViewModelStoreOwner, so later recompositions reuse the same instance.
 */
@Composable
fun HistoryScreen(
    availableCashback: Double,
    onOpenProfileMenu: () -> Unit,
    navController: NavHostController,
    onOpenPurchase: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: HistoryViewModel = LocalAppContainer.current.purchaseRepository.let { repository ->
        viewModel { HistoryViewModel(repository) }
    }
) {
    // collectAsState recomposes on each new state, and flatMap drops the day grouping: groups
    // holding 2 and 1 purchases become 3 rows in group order, with no day headers.
    val items = viewModel.state.collectAsState().value.dayGroups.flatMap { it.purchases }
    // Edit ids are passed as strings and delete ids as Int, so the two callbacks are not
    // interchangeable.
    HistoryScreenContent(
        items = items,
        onOpenProfileMenu = onOpenProfileMenu,
        onEditPurchase = onOpenPurchase,
        onDeletePurchase = viewModel::deletePurchase,
        modifier = modifier
    )
}

@Composable
private fun HistoryScreenContent(
    items: List<PurchaseHistoryItem>,
    onOpenProfileMenu: () -> Unit,
    onEditPurchase: (String) -> Unit,
    onDeletePurchase: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // A non-null value shows the confirmation dialog, and every way out of it resets it to null;
    // plain remember means a pending confirmation is not kept when the activity is recreated.
    var purchaseToDelete by remember { mutableStateOf<PurchaseHistoryItem?>(null) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .padding(horizontal = 24.dp, vertical = 16.dp)
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(AppBackgroundLight)
                .clickable { onOpenProfileMenu() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_profile),
                contentDescription = stringResource(id = R.string.home_profile_menu_content_description),
                tint = AppAccentPurple,
                modifier = Modifier.size(30.dp)
            )
        }

        Text(
            text = stringResource(id = R.string.bottom_nav_history),
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White
        )

        Spacer(modifier = Modifier.height(20.dp))

        // An empty list shows only the message, so the LazyColumn and its swipe state are not
        // composed at all.
        if (items.isEmpty()) {
            Text(
                text = stringResource(id = R.string.history_empty),
                color = AppTextSecondary,
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            // animateContentSize animates the list's own size when rows are added or removed, for
            // example after a confirmed delete shrinks the list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .animateContentSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keying by id keeps each row's swipe offset with its purchase when the
                // list changes. Duplicate ids would make LazyColumn throw.
                items(items, key = { it.id }) { item ->
                    SwipeablePurchaseItem(
                        purchase = item,
                        onEdit = { onEditPurchase(item.id.toString()) },
                        onDelete = { purchaseToDelete = item }
                    )
                }
            }
        }
    }

    // The item captured here is the one whose delete button was tapped, so the dialog text and the
    // id sent on confirm always refer to the same purchase.
    purchaseToDelete?.let { item ->
        val userName = stringResource(id = R.string.home_profile_placeholder_name)
        // Prices use Russian grouping with exactly two decimals, so 1234.5 is shown as 1 234,50
        // and 99.999 rounds to 100,00.
        val formatter = NumberFormat.getNumberInstance(Locale("ru", "RU")).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
        // On confirm, deletion is requested before the state is cleared; tapping outside, back, or
        // Cancel only clears the state and deletes nothing.
        AlertDialog(
            onDismissRequest = { purchaseToDelete = null },
            containerColor = AppBackgroundLight,
            title = {
                Text(
                    text = stringResource(id = R.string.history_delete_title),
                    color = Color.White
                )
            },
            text = {
                val message = stringResource(
                    id = R.string.history_delete_message,
                    userName,
                    item.shopName,
                    formatter.format(item.price)
                )
                Text(text = message, color = AppTextSecondary)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeletePurchase(item.id)
                        purchaseToDelete = null
                    }
                ) {
                    Text(text = stringResource(id = R.string.history_delete_confirm), color = AppAccentPurple)
                }
            },
            dismissButton = {
                TextButton(onClick = { purchaseToDelete = null }) {
                    Text(text = stringResource(id = R.string.action_cancel), color = Color.White)
                }
            }
        )
    }
}

// Purchase row that slides horizontally to reveal edit and delete buttons,
// snapping open or closed when the drag ends.
@Composable
internal fun SwipeablePurchaseItem(
        purchase: PurchaseHistoryItem,
        onEdit: () -> Unit,
        onDelete: () -> Unit
) {
    // Density turns the dp widths into pixels, because drag deltas and offsetX are in pixels.
    val density = LocalDensity.current
    val actionButtonSize = 36.dp
    val actionIconSize = 24.dp
    val actionGap = 12.dp
    val endPadding = 0.dp
    // With these sizes the buttons' width is 24 + 36 = 60dp and the total is 60 + 12 + 36 = 108dp,
    // while the visible button row spans 36 + 12 + 36 = 84dp at the right edge.
    val actionButtonsWidth = actionIconSize + actionButtonSize
    val totalActionsWidth = actionButtonsWidth + actionGap + actionButtonSize
    // At density 2.0 the row can open by 216px, and stickThresholdPx is 108px.
    val maxOffsetPx = with(density) { totalActionsWidth.toPx() }
    val stickThresholdPx = maxOffsetPx / 2f
    // offsetX stays within [-maxOffsetPx, 0], where 0 is closed and negative values slide the
    // content left; because the list keys rows by id, this state follows its purchase.
    var offsetX by remember { mutableFloatStateOf(0f) }

    // IntrinsicSize.Min gives the box its content's height, so the button row's fillMaxHeight
    // matches the purchase row instead of filling the screen.
    Box(
            modifier =
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min) // Height adapts to content
    ) {
        // Background action buttons
        Row(
                modifier = Modifier
                                .fillMaxHeight()
                                .align(Alignment.CenterEnd)
                                .padding(end = endPadding),
                horizontalArrangement = Arrangement.spacedBy(actionGap),
                verticalAlignment = Alignment.CenterVertically
        ) {
            // The edit button closes the row after calling onEdit, so the row is closed when the
            // user comes back.
            Box(
                    modifier =
                            Modifier.size(actionButtonSize)
                                    .background(Color(0xFF3C20B0), CircleShape)
                                    .clickable {
                                        onEdit()
                                        offsetX = 0f
                                    },
                    contentAlignment = Alignment.Center
            ) {
                Icon(
                        painter = painterResource(id = R.drawable.ic_edit_purchase),
                        contentDescription = "Изменить",
                        tint = Color.White,
                )
            }

            // Delete also closes the row at once, even though the purchase only goes away if the
            // dialog is confirmed.
            Box(
                    modifier =
                            Modifier.size(actionButtonSize)
                                    .background(Color(0xFF4A4646), CircleShape)
                                    .clickable {
                                        onDelete()
                                        offsetX = 0f
                                    },
                    contentAlignment = Alignment.Center
            ) {
                Icon(
                        painter = painterResource(id = R.drawable.ic_delete_purchase),
                        contentDescription = "Удалить",
                        tint = Color(0xFFFCFCFC),
                )
            }
        }

        // Foreground content
        Box(
                modifier =
                        Modifier.fillMaxWidth()
                                .offset { IntOffset(offsetX.toInt(), 0) }
                                .background(AppBackgroundDark) // Cover the buttons
                                .draggable(
                                        orientation = Orientation.Horizontal,
                                        state =
                                                rememberDraggableState { delta ->
                                                    offsetX = (offsetX + delta).coerceIn(-maxOffsetPx, 0f)
                                                },
                                        onDragStopped = {
                                            if (offsetX < -stickThresholdPx) {
                                                // Release past half the width snaps fully open,
                                                // otherwise closed, with no animation: at density
                                                // 2.0, releasing at -120px jumps to -216px, and
                                                // releasing at -100px jumps back to 0.
                                                offsetX = -maxOffsetPx
                                            } else {
                                                offsetX = 0f
                                            }
                                        }
                                )
        ) {
            // The foreground draws AppBackgroundDark behind this content, which hides the buttons
            // while the row is closed, and its offset drops fractional pixels with toInt.
            PurchaseItemContent(purchase)
        }
    }
}

// A rounded chip with a label and either a clear button or a chevron icon.
@Composable
private fun FilterChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFilter: Boolean = false,
    onClear: (() -> Unit)? = null
) {
    // A 100dp corner radius is clamped to half the chip's height, so the ends are fully round;
    // clickable comes before padding, so the padded area also responds to taps.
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
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                style = CashbackTypography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = Montserrat
                ),
                color = TextHeaderWhite,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The clear mark appears only when isFilter is true and onClear is given; any other
            // mix shows the chevron, and a tap on the mark is handled by its own clickable, not
            // the chip's onClick.
            if (isFilter && onClear != null) {
                // Кнопка сброса фильтра - крестик
                Text(
                    text = "✕",
                    style = CashbackTypography.bodyMedium.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Montserrat
                    ),
                    color = TextHeaderWhite,
                    modifier = Modifier.clickable { onClear() }
                )
            } else {
                // The chevron has a null contentDescription, so screen readers skip it and read
                // only the chip's label.
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_down),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color.White
                )
            }
        }
    }
}
