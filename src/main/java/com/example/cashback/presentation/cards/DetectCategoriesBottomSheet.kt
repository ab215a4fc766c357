/*
 * Shows a modal bottom sheet that takes the user from picking a bank screenshot, through analysis,
 * to reviewing the detected cashback categories. The caller owns DetectCategoriesState and learns
 * of every step through callbacks. The sheet itself only turns a chosen image into a Picked state
 * and forwards analyze, remove, save and close requests. DetectCategoriesSheetContent draws a
 * shared header, then switches on the state to one content block per case, and each block ends in
 * the same cancel and primary button row. Every close path, whether the cross, the cancel button
 * or a dismiss request, goes through dismissAfterCancel, which hides the sheet first and only then
 * calls onDismiss.
 */
package com.example.cashback.presentation.cards

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.cashback.R
import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.OrangePrimary
import com.example.cashback.ui.theme.PurpleSecondary
import com.example.cashback.ui.theme.TextHeaderWhite
import kotlinx.coroutines.launch

private val SheetCorner = 20.dp
private val SheetBottomPadding = 20.dp
private val SidePadding = 20.dp
/**
 * 313 dp of content plus 20 dp of side padding on each side gives 353 dp. The description text,
 * upload zone, chip row and button row all use this width, so they line up in the centred column.
 */
private val ContentWidth = 313.dp + SidePadding * 2
private val HeaderHeight = 60.dp
private val UploadZoneHeight = 229.dp
private val UploadZoneCorner = 30.dp
private val ItemGap = 15.dp
private val ButtonsHeight = 46.dp
private val LoaderBoxSize = 77.54.dp
private val LoaderRingSize = 60.dp
private val LoaderTitleWidth = 313.dp
private val LoaderHintWidth = 289.dp
private val HeaderBg = Color(0xFF383435)
private val UploadZoneBg = Color(0xFF302C2C)
private val ButtonBgDisabled = Color(0xFF302C2C)
private val TextMuted = Color(0xFFC3C2C2)

/**
 * Wraps the content in a ModalBottomSheet and keeps only sheet-local state here: the cancel flag,
 * the sheet state and the image picker launcher. The screen state comes from the caller and is
 * changed from here only when a picture is chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetectCategoriesBottomSheet(
    state: DetectCategoriesState,
    onStateChange: (DetectCategoriesState) -> Unit,
    onAnalyze: () -> Unit,
    onRemoveCategory: (String) -> Unit,
    onSave: (List<CategoryPercentItem>) -> Unit,
    onDismiss: () -> Unit,
) {
    /*
     * The sheet may only move to Hidden while a cancel-triggered hide is running;
     * onDismiss fires once that hide has finished and the sheet is no longer visible.
     */
    var closeAfterCancel by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so a running hide is cancelled if the sheet leaves
    // composition. invokeOnCompletion below still runs in that case and clears the flag.
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open fully. confirmValueChange refuses Hidden while
    // closeAfterCancel is false, so a drag alone cannot hide the sheet; hiding only goes through
    // when dismissAfterCancel has set the flag.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value ->
            value != SheetValue.Hidden || closeAfterCancel
        },
    )
    // Serves as both onDismissRequest and the cancel or cross callback, so every way of closing
    // takes one path. The completion handler runs whether hide() finishes or is cancelled. It
    // always resets the flag, but it calls onDismiss only when the sheet really ended up
    // invisible, so an interrupted hide leaves the caller's state alone.
    val dismissAfterCancel: () -> Unit = {
        scope
            .launch {
                // The flag must be true before hide() starts, or confirmValueChange would reject
                // the move to Hidden and the sheet would stay open.
                closeAfterCancel = true
                sheetState.hide()
            }
            .invokeOnCompletion {
                closeAfterCancel = false
                // Checks the real sheet visibility, not just the fact that the coroutine ended, so
                // onDismiss fires at most once per successful hide.
                if (!sheetState.isVisible) onDismiss()
            }
    }

    // When the user backs out of the system picker the result is null and is ignored, so the
    // current state stays as it is. Picking again from Picked or Error replaces the state with a
    // new Picked carrying the new uri.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) onStateChange(DetectCategoriesState.Picked(uri)) }

    // ImageOnly limits the system picker to images; videos cannot be chosen.
    val pickScreenshot: () -> Unit = {
        picker.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }

    // With dragHandle null the sheet has no handle, and the content's own header with its close
    // cross takes the top edge.
    ModalBottomSheet(
        onDismissRequest = dismissAfterCancel,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = SheetCorner, topEnd = SheetCorner),
        containerColor = AppBackgroundDark,
        dragHandle = null,
    ) {
        DetectCategoriesSheetContent(
            state = state,
            onAnalyze = onAnalyze,
            onRemoveCategory = onRemoveCategory,
            onSave = onSave,
            onPick = pickScreenshot,
            onCancel = dismissAfterCancel,
        )
    }
}

/**
 * Holds no state and launches nothing; picking and closing come in as plain callbacks. Because of
 * this it renders any given state the same way with or without the surrounding sheet.
 */
@Composable
fun DetectCategoriesSheetContent(
    state: DetectCategoriesState,
    onAnalyze: () -> Unit,
    onRemoveCategory: (String) -> Unit,
    onSave: (List<CategoryPercentItem>) -> Unit,
    onPick: () -> Unit,
    onCancel: () -> Unit,
) {
    // Children are centred horizontally, and most of them have the fixed ContentWidth. On screens
    // wider than 353 dp they therefore sit centred with AppBackgroundDark on both sides.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("detect_sheet_content")
            .background(AppBackgroundDark)
            .padding(bottom = SheetBottomPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DetectHeader(onClose = onCancel)

        // Only Picked and Success enable the primary button. In Error, tapping the alert box calls
        // onPick, so retrying reopens the picker instead of running the analysis again.
        when (state) {
            is DetectCategoriesState.Empty -> DetectEmptyContent(
                description = "Загрузите скриншот из банковского приложения, чтобы автоматически определить категории и проценты кэшбэка",
                onPick = onPick,
                onCancel = onCancel,
            )
            is DetectCategoriesState.Picked -> DetectPickedContent(
                uri = state.uri,
                onPick = onPick,
                onAnalyze = onAnalyze,
                onCancel = onCancel,
            )
            is DetectCategoriesState.Loading -> DetectLoadingContent(onCancel = onCancel)
            is DetectCategoriesState.Error -> DetectErrorContent(
                message = "Попробуйте загрузить другой скриншот, из соответсвующего банка, или повторите попытку",
                onRetry = onPick,
                onCancel = onCancel,
            )
            is DetectCategoriesState.Success -> DetectSuccessContent(
                uri = state.uri,
                categories = state.categories,
                onRemove = onRemoveCategory,
                onSave = onSave,
                onCancel = onCancel,
            )
        }
    }
}

@Composable
private fun DetectHeader(onClose: () -> Unit) {
    // The two weighted spacers split the leftover width equally, but the 14 dp cross sits after
    // the second one. The title is therefore centred in the space left of the cross: its centre
    // falls at half the row width minus 7 dp. The top-rounded background uses SheetCorner so the
    // header colour follows the sheet's rounded top edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .testTag("detect_header")
            .background(
                HeaderBg,
                shape = RoundedCornerShape(
                    topStart = SheetCorner,
                    topEnd = SheetCorner,
                ),
            )
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = "Определить категории",
            modifier = Modifier.testTag("detect_title"),
            style = CashbackTypography.titleLarge.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Montserrat,
                lineHeight = 24.sp,
            ),
            color = TextHeaderWhite,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.weight(1f))

        IconCross(crossSize = 14.dp, onClick = onClose)
    }
}

@Composable
private fun IconCross(crossSize: Dp, onClick: () -> Unit) {
    // The clip and click target are exactly crossSize, so at 14 dp the close button's touch area
    // is only as big as the drawn cross.
    Box(
        modifier = Modifier
            .size(crossSize)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .testTag("detect_close_button"),
        contentAlignment = Alignment.Center,
    ) {
        // Both diagonals are inset by half the stroke so their round caps stay inside the canvas.
        // With 14 dp and a 2 dp stroke, the lines run from 1 dp to 13 dp, and the caps reach
        // exactly 0 dp and 14 dp.
        Canvas(modifier = Modifier.size(crossSize)) {
            val stroke = 2.dp.toPx()
            val inset = stroke / 2f
            val spanX = size.width - stroke
            val spanY = size.height - stroke
            drawLine(
                color = TextHeaderWhite,
                start = Offset(inset, inset),
                end = Offset(inset + spanX, inset + spanY),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = TextHeaderWhite,
                start = Offset(inset + spanX, inset),
                end = Offset(inset, inset + spanY),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Shows either the placeholder or the chosen image inside a dashed, rounded, clickable frame. The
 * Empty and Loading states pass a null uri. In the Loading and Success states onPick is an empty
 * lambda, so the zone still takes taps but nothing happens.
 */
@Composable
private fun UploadZone(
    uri: Uri?,
    onPick: () -> Unit,
    height: Dp = UploadZoneHeight,
) {
    // The modifier order matters here. The clip comes first, so the background, the image and the
    // border are all cut to the 30 dp corners. dashedBorder draws after the content it wraps, so
    // the dashes stay on top of the image.
    Box(
        modifier = Modifier
            .width(ContentWidth)
            .height(height)
            .clip(RoundedCornerShape(UploadZoneCorner))
            .background(UploadZoneBg)
            .dashedBorder(
                color = OrangePrimary,
                width = 2.dp,
                cornerRadius = UploadZoneCorner,
                dashLength = 10.dp,
                gapLength = 6.dp,
            )
            .clickable(onClick = onPick)
            .testTag("detect_screenshot_pick"),
        contentAlignment = Alignment.Center,
    ) {
        if (uri != null) {
            // Crop fills the whole zone and cuts off whatever overflows. A tall phone screenshot
            // therefore shows only its central band within the 229 dp height.
            AsyncImage(
                model = uri,
                contentDescription = "Выбранный скриншот",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height),
                contentScale = ContentScale.Crop,
            )
        } else {
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_photo_outline),
                    contentDescription = null,
                    modifier = Modifier.size(80.dp),
                    tint = TextMuted,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Скриншот не выбран",
                    modifier = Modifier.testTag("detect_empty_label"),
                    style = CashbackTypography.bodyLarge.copy(
                        fontSize = 14.sp,
                        fontFamily = Montserrat,
                        lineHeight = 17.sp,
                    ),
                    color = TextMuted,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * The primary button is shown but disabled with a no-op action, so the only ways forward are
 * tapping the upload zone or cancelling.
 */
@Composable
private fun DetectEmptyContent(
    description: String,
    onPick: () -> Unit,
    onCancel: () -> Unit,
) {
    Spacer(modifier = Modifier.height(ItemGap))
    DescriptionText(description)
    Spacer(modifier = Modifier.height(ItemGap))
    UploadZone(uri = null, onPick = onPick)
    Spacer(modifier = Modifier.height(ItemGap))
    DetectActions(
        primary = "Продолжить",
        primaryEnabled = false,
        onPrimary = {},
        onCancel = onCancel,
    )
}

/**
 * Tapping the preview opens the picker again to replace the image, and the enabled primary button
 * hands control to onAnalyze.
 */
@Composable
private fun DetectPickedContent(
    uri: Uri,
    onPick: () -> Unit,
    onAnalyze: () -> Unit,
    onCancel: () -> Unit,
) {
    Spacer(modifier = Modifier.height(ItemGap))
    DescriptionText("Скриншот выбран, нажмите «Продолжить» для распознавания")
    Spacer(modifier = Modifier.height(ItemGap))
    UploadZone(uri = uri, onPick = onPick)
    Spacer(modifier = Modifier.height(ItemGap))
    DetectActions(
        primary = "Продолжить",
        primaryEnabled = true,
        onPrimary = onAnalyze,
        onCancel = onCancel,
    )
}

/**
 * The upload zone is drawn with a null uri and an empty onPick, so no preview shows and taps do
 * nothing during analysis. Cancel stays active.
 */
@Composable
private fun DetectLoadingContent(onCancel: () -> Unit) {
    Spacer(modifier = Modifier.height(ItemGap))
    UploadZone(uri = null, onPick = {})
    Spacer(modifier = Modifier.height(ItemGap))
    Box(
        modifier = Modifier
            .size(LoaderBoxSize)
            .testTag("detect_loading_state"),
        contentAlignment = Alignment.Center,
    ) {
        SpinningRing()
    }
    Spacer(modifier = Modifier.height(ItemGap))
    Text(
        text = "Обрабатываем скриншот",
        modifier = Modifier.width(LoaderTitleWidth),
        style = CashbackTypography.titleLarge.copy(
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Montserrat,
            lineHeight = 22.sp,
        ),
        color = TextHeaderWhite,
        textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(ItemGap))
    Text(
        text = "Определяем категории и проценты кэшбэка",
        modifier = Modifier.width(LoaderHintWidth),
        style = CashbackTypography.bodyLarge.copy(
            fontSize = 14.sp,
            fontFamily = Montserrat,
            lineHeight = 17.sp,
        ),
        color = TextMuted,
        textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(ItemGap))
    DetectActions(
        primary = "Продолжить",
        primaryEnabled = false,
        onPrimary = {},
        onCancel = onCancel,
    )
}

/**
 * Runs its own frame-clock animation rather than an animation API. rotationDeg is read inside the
 * Canvas draw block, so each change redraws the ring.
 */
@Composable
private fun SpinningRing() {
    var rotationDeg by remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so the loop starts once when the ring enters composition. It ends when the
    // ring leaves composition and the suspended withFrameNanos is cancelled.
    LaunchedEffect(Unit) {
        // One full turn every 900 ms, advanced by the time between frames
        var lastFrameNanos = 0L
        while (true) {
            withFrameNanos { frameNanos ->
                if (lastFrameNanos != 0L) {
                    val elapsedMs = (frameNanos - lastFrameNanos) / 1_000_000f
                    // At a 16 ms frame the ring advances 16 × 360 / 900 = 6.4°. The modulo keeps
                    // the angle in 0 until 360, so the float never grows without bound over a long
                    // load.
                    rotationDeg = (rotationDeg + elapsedMs * 360f / 900f) % 360f
                }
                lastFrameNanos = frameNanos
            }
        }
    }
    // A 270° sweep leaves a 90° gap, which makes the rotation visible. The arc box is inset by
    // half the stroke so the 5 dp stroke fits inside 60 dp: the box is 55 dp wide and starts at
    // 2.5 dp. It rotates about the canvas centre.
    Canvas(modifier = Modifier.size(LoaderRingSize)) {
        val stroke = 5.dp.toPx()
        val pad = stroke / 2
        rotate(degrees = rotationDeg, pivot = center) {
            drawArc(
                color = OrangePrimary,
                startAngle = 0f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = Offset(pad, pad),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Uses a box the same size and shape as the upload zone, but without the dashed border. The whole
 * box is the retry target, and the primary button stays disabled.
 */
@Composable
private fun DetectErrorContent(
    message: String,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    Spacer(modifier = Modifier.height(ItemGap))
    DescriptionText("Не удалось определить категории")
    Spacer(modifier = Modifier.height(ItemGap))
    Box(
        modifier = Modifier
            .width(ContentWidth)
            .height(UploadZoneHeight)
            .clip(RoundedCornerShape(UploadZoneCorner))
            .background(UploadZoneBg)
            .clickable(onClick = onRetry)
            .testTag("detect_error_state"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(android.R.drawable.ic_dialog_alert),
            contentDescription = null,
            modifier = Modifier.size(43.dp),
            tint = OrangePrimary,
        )
    }
    Spacer(modifier = Modifier.height(ItemGap))
    DescriptionText(message)
    Spacer(modifier = Modifier.height(ItemGap))
    DetectActions(
        primary = "Продолжить",
        primaryEnabled = false,
        onPrimary = {},
        onCancel = onCancel,
    )
}

/**
 * Lists the detected categories as removable chips under the screenshot. The caller handles
 * removal and sends back a new Success, so the chips always mirror the list in the current state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetectSuccessContent(
    uri: Uri,
    categories: List<CategoryPercentItem>,
    onRemove: (String) -> Unit,
    onSave: (List<CategoryPercentItem>) -> Unit,
    onCancel: () -> Unit,
) {
    Spacer(modifier = Modifier.height(ItemGap))
    TitleText("Мы нашли по скриншоту")
    Spacer(modifier = Modifier.height(ItemGap))
    UploadZone(uri = uri, onPick = {})
    Spacer(modifier = Modifier.height(ItemGap))

    // FlowRow wraps the chips onto new lines once they fill 353 dp, with 8 dp between chips in
    // both directions.
    FlowRow(
        modifier = Modifier
            .width(ContentWidth)
            .testTag("detect_success_state"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        categories.forEach { item ->
            Box(
                modifier = Modifier.testTag("detect_category_chip"),
                contentAlignment = Alignment.TopStart,
            ) {
                CategoryChip(
                    category = item.category,
                    percent = item.percent,
                    onRemove = { onRemove(item.category) },
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(ItemGap))
    DescriptionText("Нажмите на крестик, чтобы убрать лишнее")
    Spacer(modifier = Modifier.height(ItemGap))
    // Save is disabled once every chip has been removed, so onSave never receives an empty list
    // from this button. It gets the list as rendered in this composition.
    DetectActions(
        primary = "Сохранить",
        primaryEnabled = categories.isNotEmpty(),
        onPrimary = { onSave(categories) },
        onCancel = onCancel,
    )
}

@Composable
private fun DescriptionText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .width(ContentWidth)
            .testTag("detect_description"),
        style = CashbackTypography.bodyLarge.copy(
            fontSize = 14.sp,
            fontFamily = Montserrat,
            lineHeight = 17.sp,
        ),
        color = TextMuted,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun TitleText(text: String) {
    Text(
        text = text,
        modifier = Modifier.width(ContentWidth),
        style = CashbackTypography.titleLarge.copy(
            fontSize = 16.sp,
            fontFamily = Montserrat,
            lineHeight = 20.sp,
        ),
        color = TextHeaderWhite,
        textAlign = TextAlign.Center,
    )
}

/**
 * Two 165 dp buttons plus the 23 dp gap make exactly 353 dp, so the row fills ContentWidth with no
 * slack. Zero content padding keeps the 18 sp labels from being squeezed by the default button
 * padding inside the 46 dp height.
 */
@Composable
private fun DetectActions(
    primary: String,
    primaryEnabled: Boolean,
    onPrimary: () -> Unit,
    onCancel: () -> Unit,
) {
    Row(
        modifier = Modifier.width(ContentWidth),
        horizontalArrangement = Arrangement.spacedBy(23.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = onCancel,
            shape = RoundedCornerShape(100.dp),
            contentPadding = PaddingValues(0.dp),
            modifier = Modifier
                .width(165.dp)
                .height(ButtonsHeight)
                .testTag("detect_cancel_button"),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = AppBackgroundDark,
                contentColor = TextHeaderWhite,
            ),
            border = BorderStroke(width = 3.dp, color = OrangePrimary),
        ) {
            Text(
                text = "Отмена",
                style = CashbackTypography.titleLarge.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Montserrat,
                    lineHeight = 22.sp,
                ),
            )
        }

        // When disabled, the button takes the upload zone's background colour and muted text, so
        // the Empty, Loading and Error states show it greyed out.
        Button(
            onClick = onPrimary,
            enabled = primaryEnabled,
            shape = RoundedCornerShape(100.dp),
            contentPadding = PaddingValues(0.dp),
            modifier = Modifier
                .width(165.dp)
                .height(ButtonsHeight)
                .testTag("detect_primary_button"),
            colors = ButtonDefaults.buttonColors(
                containerColor = PurpleSecondary,
                contentColor = TextHeaderWhite,
                disabledContainerColor = ButtonBgDisabled,
                disabledContentColor = TextMuted,
            ),
        ) {
            Text(
                text = primary,
                style = CashbackTypography.titleLarge.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Montserrat,
                    lineHeight = 22.sp,
                ),
            )
        }
    }
}

/**
 * Draws a dashed rounded rectangle over the content. Compose has no dashed option for its border
 * modifier, so the path is stroked with a dash effect instead.
 */
private fun Modifier.dashedBorder(
    color: Color,
    width: Dp,
    cornerRadius: Dp,
    dashLength: Dp,
    gapLength: Dp,
): Modifier = this.drawWithCache {
    val strokePx = width.toPx()
    // The stroke is centred on the path, so insetting by half the width keeps it fully inside the
    // bounds. With 2 dp, the rectangle runs from 1 dp to the size minus 1 dp.
    val inset = strokePx / 2f
    val rectPath = Path().apply {
        addRoundRect(
            RoundRect(
                left = inset,
                top = inset,
                right = size.width - inset,
                bottom = size.height - inset,
                cornerRadius = CornerRadius(cornerRadius.toPx()),
            ),
        )
    }
    // 10 dp of dash then 6 dp of gap, repeating. A phase of 0 starts the pattern at the path's
    // start with a full dash.
    val dash = PathEffect.dashPathEffect(
        floatArrayOf(dashLength.toPx(), gapLength.toPx()),
        phase = 0f,
    )
    // The content is drawn first and the border last, so the dashes are never hidden by an image
    // drawn inside the zone.
    onDrawWithContent {
        drawContent()
        drawPath(
            path = rectPath,
            color = color,
            style = Stroke(width = strokePx, pathEffect = dash),
        )
    }
}
