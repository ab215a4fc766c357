/*
 * Time spans a caller can choose: day, week, month or year.
 */
package com.example.cashback.utils

enum class Period { DAY, WEEK, MONTH, YEAR }
