/*
 * Turns each emitted period start date into the months a calendar displays and writes them into a
 * Compose MutableState. The first month comes from the emitted date, or from initialStart when the
 * date is null, and is capped at the current month.
 */
package com.example.cashback.presentation.history

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.FlowCollector

private class PeriodMonthsCollector(
    private val initialStart: LocalDate,
    private val months: MutableState<List<YearMonth>>
) : FlowCollector<LocalDate?> {

    override suspend fun emit(date: LocalDate?) {
        val today = YearMonth.now()
        var firstMonth = date?.let { YearMonth.from(it) } ?: YearMonth.from(initialStart)
        if (firstMonth.isAfter(today)) firstMonth = today

        // Calendar shows months up to two months ahead of the current one
        val calendarLastMonth = today.plusMonths(2)
        val monthsToShow = buildList {
            var month = firstMonth
            // Example: in March, a January start gives January through May, which is five months.
            while (!month.isAfter(calendarLastMonth)) {
                add(month)
                month = month.plusMonths(1)
            }
        }

        months.value = monthsToShow
    }
}
