/*
 * Works out the start and end dates of the current day, week, month or year from the system clock,
 * plus the matching Russian caption for each period.
 */
package com.example.cashback.utils

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Даты периода кэшбэка: первый и последний день текущего дня, недели, месяца или года.
 */
object DateUtils {

    data class PeriodDates(val startDate: LocalDate, val endDate: LocalDate)

    fun getPeriodDates(period: Period): PeriodDates {
        /**
         * The date is read once, so both ends of the period come from the same day even if
         * midnight passes during the call.
         */
        val today = LocalDate.now()
        return when (period) {
        Period.DAY -> PeriodDates(today, today)
        // Weeks run from Monday to Sunday. For a Wednesday the 10th, the range is Monday the 8th
        // to Sunday the 14th. On a Monday, previousOrSame keeps that same day.
        Period.WEEK -> PeriodDates(
            today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
            today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        )
        // lastDayOfMonth accounts for month length, giving the 29th in a leap-year February.
        Period.MONTH -> PeriodDates(today.withDayOfMonth(1), today.with(TemporalAdjusters.lastDayOfMonth()))
        Period.YEAR -> PeriodDates(today.withDayOfYear(1), today.with(TemporalAdjusters.lastDayOfYear()))
        }
    }

    // Подпись периода; для месяца совпадает с начальной подписью MainUiState.
    fun formatPeriod(period: Period): String = when (period) {
        Period.DAY -> "за сегодня"
        Period.WEEK -> "за эту неделю"
        Period.MONTH -> "за этот месяц"
        Period.YEAR -> "за этот год"
    }
}
