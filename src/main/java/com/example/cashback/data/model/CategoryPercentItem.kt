package com.example.cashback.data.model

/** Процент кэшбэка для категории */
data class CategoryPercentItem(
    val category: String,
    val percent: Int
)
