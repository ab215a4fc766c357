/*
 * Renders a full-screen date-range picker: a header with a back arrow, two fields for the chosen
 * start and end, a weekday header, a scrolling list of month grids, and a save button overlaid at
 * the bottom. The month list runs from the month of the date emitted by PeriodPickerViewModel (or
 * initialStart when that is null) through the current month, and it is rebuilt on each emission.
 * Taps in any CalendarMonth go through onSelect into the screen's start, end and pickingEnd state,
 * which alternates between choosing a start and choosing an end. Every month then redraws its
 * highlight from those two dates, and save hands both to onSave once they are set.
 */
package com.example.cashback.presentation.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.cashback.di.LocalAppContainer
import com.example.cashback.ui.theme.AppBackgroundDark
import com.example.cashback.ui.theme.CashbackTypography
import com.example.cashback.ui.theme.Montserrat
import com.example.cashback.ui.theme.TextHeaderWhite
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The platform default font family under this name; the weekday header and day numbers use it,
 * while titles use Montserrat.
 */
private val Roboto = FontFamily.Default

/**
 * Formats the dates in the two period fields as two-digit day, two-digit month and four-digit
 * year, joined by dots.
 */
private val PERIOD_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.US)

/**
 * Indexed directly by YearMonth.monthValue, which runs 1 to 12, so the first entry is padding and
 * is never read.
 */
private val MONTH_NAMES = listOf(
    "", "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)

/**
 * Starts on Monday to match the ISO day-of-week ordering that CalendarMonth uses for its columns.
 */
private val WEEKDAY_LABELS = listOf("ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")

/**
 * Used both for the band drawn behind each week row and for the background of in-range day cells,
 * so those cells blend into the band.
 */
private val BandColor = Color(0xFF4A4646)
/**
 * Fills the start and end day circles, the underline of the active period field and the dot under
 * today.
 */
private val SelectedCircleColor = Color(0xFFFFAF19)
/**
 * Text colour for future days, and for days outside a completed range.
 */
private val DayOutsideColor = Color(0xFF4A4646)
private val LineInactiveColor = Color(0xFFC3C2C2)

@Composable
fun PeriodPickerScreen(
    initialStart: LocalDate,
    initialEnd: LocalDate,
    onBack: () -> Unit,
    onSave: (LocalDate, LocalDate) -> Unit,
) {
    // start and end begin null, so nothing is highlighted until the first tap; pickingEnd is true
    // when the next tap sets the end and false when it starts a new range.
    var start by remember { mutableStateOf<LocalDate?>(null) }
    var end by remember { mutableStateOf<LocalDate?>(null) }
    var pickingEnd by remember { mutableStateOf(false) }
    // Empty until the view model first emits, so the month list shows nothing before then.
    var months by remember { mutableStateOf<List<YearMonth>>(emptyList()) }
    val listState = rememberLazyListState()
    val container = LocalAppContainer.current
    // The factory lambda only runs when the view model store has no instance yet, so the
    // repository is captured once per owner.
    val vm: PeriodPickerViewModel = viewModel { PeriodPickerViewModel(container.authRepository) }

    // Keyed on vm, so the collection starts once and keeps running while the screen is composed.
    LaunchedEffect(vm) {
        vm.registrationDate.collect { reg ->
            val today = LocalDate.now()
            // Both ends are moved to the first of their month, so the loop walks whole months. A
            // date in a month four months back yields five entries, that month through the current
            // one; a date in a later month than now yields an empty list.
            val startMonth = YearMonth.from((reg ?: initialStart).withDayOfMonth(1))
            val endMonth = YearMonth.from(today.withDayOfMonth(1))
            val result = mutableListOf<YearMonth>()
            var m = startMonth
            while (!m.isAfter(endMonth)) {
                result.add(m)
                m = m.plusMonths(1)
            }
            months = result
        }
    }

    // Runs again whenever a new list is assigned and jumps without animation to the current month;
    // indexOf gives -1 when that month is missing, and coerceIn turns it into 0, the oldest month.
    LaunchedEffect(months) {
        if (months.isNotEmpty()) {
            val idx = months.indexOf(YearMonth.now()).coerceIn(0, months.lastIndex)
            listState.scrollToItem(idx)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackgroundDark)
            .testTag("period_picker_screen"),
    ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "←",
                    style = CashbackTypography.titleMedium.copy(fontSize = 22.sp, fontWeight = FontWeight.Medium),
                    color = TextHeaderWhite,
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .padding(end = 15.dp),
                )
                Text(
                    text = "Выберите период",
                    style = CashbackTypography.titleMedium.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Montserrat),
                    color = TextHeaderWhite,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The field the next tap will fill has the highlighted underline: start while
                // pickingEnd is false, end otherwise.
                PeriodField(
                    text = start?.let { "с ${it.format(PERIOD_FMT)}" } ?: "с —",
                    active = !pickingEnd,
                    modifier = Modifier.weight(1f),
                )
                PeriodField(
                    text = end?.let { "до ${it.format(PERIOD_FMT)}" } ?: "до —",
                    active = pickingEnd,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(17.dp))
            WeekdayHeaderRow(modifier = Modifier.padding(horizontal = 17.dp))
            Spacer(Modifier.height(4.dp))

            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 17.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keys use the YearMonth text form, which is unique per month, so item state stays
                // with its month when a rebuilt list starts at a different month.
                items(months.size, key = { months[it].toString() }) { index ->
                    CalendarMonth(
                        month = months[index],
                        startDate = start,
                        endDate = end,
                        onSelect = { d ->
                            if (!pickingEnd) {
                                // First tap of a pair starts a new range and clears the old end,
                                // so the band disappears until the second tap.
                                start = d
                                end = null
                                pickingEnd = true
                            } else {
                                // Second tap. If start is null, the fallback to d gives a one-day
                                // range. A tap before the start swaps the two, so start never
                                // follows end; with start on the 10th, a tap on the 5th yields the
                                // 5th to the 10th. Tapping the start day itself gives a one-day
                                // range.
                                val s = start ?: d
                                if (d.isBefore(s)) {
                                    end = s
                                    start = d
                                } else {
                                    end = d
                                }
                                // In every branch, the tap after this one starts a fresh range.
                                pickingEnd = false
                            }
                        },
                    )
                }
                // A zero-height trailing item that adds one more 16 dp spacedBy gap after the last
                // month.
                item { Spacer(Modifier.height(0.dp)) }
            }
        }

        val canSave = start != null && end != null
        // Declared after the Column in the same Box, so the button is drawn over the lower part of
        // the month list.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 15.dp, vertical = 10.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(
                        if (canSave) Color(0xFF3C20B0) else Color(0xFF4A4646),
                        RoundedCornerShape(100.dp),
                    )
                    .clickable(enabled = canSave) {
                        // Copied to locals because delegated state properties cannot be smart-cast
                        // after a null check.
                        val s = start; val e = end
                        if (s != null && e != null) onSave(s, e)
                    }
                    .testTag("period_picker_save"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Сохранить",
                    style = CashbackTypography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Montserrat),
                    color = TextHeaderWhite,
                )
            }
        }
    }
}

/**
 * A text label above a thin underline, with active switching the underline to SelectedCircleColor.
 */
@Composable
private fun PeriodField(text: String, active: Boolean, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(
            text = text,
            style = CashbackTypography.bodyMedium.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = Montserrat, letterSpacing = 0.05.sp),
            color = TextHeaderWhite,
        )
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.5.dp)
                .background(if (active) SelectedCircleColor else LineInactiveColor),
        )
    }
}

@Composable
private fun WeekdayHeaderRow(modifier: Modifier = Modifier) {
    // Seven cells of equal weight and the same 17 dp outer padding as the month list keep each
    // label over its day column in CalendarMonth.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.Top,
    ) {
        WEEKDAY_LABELS.forEach { wd ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    text = wd,
                    style = CashbackTypography.bodyMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Roboto, letterSpacing = 0.09.sp),
                    color = TextHeaderWhite,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws one month as a title plus week rows of seven Monday-first columns; the caller owns the
 * selection and gets every tap on a selectable day through onSelect.
 */
@Composable
private fun CalendarMonth(
    month: YearMonth,
    startDate: LocalDate?,
    endDate: LocalDate?,
    onSelect: (LocalDate) -> Unit,
) {
    Column(modifier = Modifier) {
        Text(
            text = "${MONTH_NAMES[month.monthValue]}, ${month.year}",
            style = CashbackTypography.headlineLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Montserrat),
            color = TextHeaderWhite,
        )
        Spacer(Modifier.height(8.dp))
        val today = LocalDate.now()
        val firstOfMonth = month.atDay(1)
        val daysInMonth = month.lengthOfMonth()
        // ISO dayOfWeek runs from Monday as 1 to Sunday as 7, so this is the count of blank cells
        // before day 1 (0 to 6). totalWeeks is a ceiling division: a 31-day month starting on
        // Wednesday has offset 2 and (2 + 31 + 6) / 7 = 5 rows.
        val startOffset = firstOfMonth.dayOfWeek.value - 1
        val totalWeeks = (startOffset + daysInMonth + 6) / 7

        // Dates of the cells in each week row; null for padding cells outside the month.
        val rows = (0 until totalWeeks).map { week ->
            (0..6).map { dow ->
                val dayNum = week * 7 + dow - startOffset + 1
                // In the Wednesday example, week 0 column 0 gives dayNum 0 + 0 - 2 + 1 = -1, a
                // null cell, while column 2 gives day 1.
                if (dayNum in 1..daysInMonth) month.atDay(dayNum) else null
            }
        }

        rows.forEach { row ->
            // Compute band bounds in this week
            var firstCol = -1
            var lastCol = -1
            // Both stay -1 when no full range is set or no date in this week falls inside it.
            // Otherwise they are the leftmost and rightmost in-range columns, inclusive, and
            // because dates rise left to right those cells form one run.
            if (startDate != null && endDate != null) {
                row.forEachIndexed { idx, d ->
                    if (d != null && !d.isBefore(startDate) && !d.isAfter(endDate)) {
                        if (firstCol == -1) firstCol = idx
                        lastCol = idx
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // Each column is a seventh of the row width, and a corner radius of half
                        // the row height rounds the ends. In the Wednesday example, a range from
                        // the 5th to the 20th gives column 6 in week 0, all columns in weeks 1 and
                        // 2, and column 0 in week 3.
                        if (firstCol != -1) {
                            val cellW = size.width / 7f
                            val left = firstCol * cellW
                            val right = (lastCol + 1) * cellW
                            drawRoundRect(
                                color = BandColor,
                                topLeft = Offset(left, 0f),
                                size = Size(right - left, size.height),
                                cornerRadius = CornerRadius(size.height / 2f),
                            )
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { idx, day ->
                    if (day == null) {
                        // Padding cells take the same weight and height as day cells so the
                        // columns stay aligned.
                        Spacer(modifier = Modifier.weight(1f).height(40.dp))
                    } else {
                        // In the colour choices below, the selection circle wins over the band,
                        // and the band wins over the today fill; before both dates are set,
                        // inRange is false for every day.
                        val isSelected = day == startDate || day == endDate
                        val inRange = startDate != null && endDate != null &&
                            !day.isBefore(startDate) && !day.isAfter(endDate)
                        val isToday = day == today
                        val isFuture = day.isAfter(today)

                        val bg = when {
                            isSelected -> SelectedCircleColor
                            inRange -> BandColor
                            isToday -> Color(0xFF282424)
                            else -> Color.Transparent
                        }
                        val fg = when {
                            isSelected -> Color(0xFF282424)
                            inRange -> Color(0xFFFCFCFC)
                            isToday -> Color(0xFFFCFCFC)
                            // Future days are dimmed and cannot be tapped. Once both dates are
                            // set, days outside the range are dimmed too, but past ones can still
                            // be tapped.
                            isFuture -> DayOutsideColor
                            startDate != null && endDate != null -> DayOutsideColor
                            else -> Color(0xFFFCFCFC)
                        }

                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(40.dp)
                                .background(bg, CircleShape)
                                .clickable(enabled = !isFuture) { onSelect(day) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = day.dayOfMonth.toString(),
                                style = CashbackTypography.bodyMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = Roboto, letterSpacing = 0.09.sp),
                                color = fg,
                            )
                            // The dot is drawn whatever the background, so today stays marked even
                            // when it is selected or in range.
                            if (isToday) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .padding(bottom = 3.dp)
                                        .size(5.dp)
                                        .background(SelectedCircleColor, CircleShape),
                                )
                            }
                        }
                    }
                }
            }
            // Gap between week rows; the band is drawn per row, so the weeks of a range show as
            // separate pills.
            Spacer(Modifier.height(4.dp))
        }
    }
}
