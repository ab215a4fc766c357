package com.example.cashback.presentation.shop

import android.content.Context
import android.content.SharedPreferences

/**
 * Локальный счётчик открытий приложений банков/Mir Pay.
 */
object BankOpenCounter {

    private const val PREFS = "bank_open_counter"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Зафиксировать одно открытие приложения банка по названию. */
    fun registerOpen(context: Context, bankName: String) {
        // Keys are trimmed lowercase names, so "Сбер " and "сбер" share one counter. Blank names
        // are never stored.
        val key = normalize(bankName)
        if (key.isEmpty()) return
        val preferences = prefs(context)
        val current = preferences.getInt(key, 0)
        // apply() updates memory at once and writes to disk asynchronously.
        preferences.edit().putInt(key, current + 1).apply()
    }

    /** Сколько раз открывали этот банк (по нормализованному названию). */
    fun getOpenCount(context: Context, bankName: String): Int {
        val key = normalize(bankName)
        if (key.isEmpty()) return 0
        return prefs(context).getInt(key, 0)
    }

    /**
     * Сортировка названий банков по числу открытий (сначала чаще).
     * При равенстве сохраняется исходный порядок (используется стабильная сортировка).
     */
    fun sortByFrequency(context: Context, banks: List<String>): List<String> {
        // The sort is stable, so ties keep input order. Banks never opened count as 0 and go last.
        return banks.sortedByDescending { getOpenCount(context, it) }
    }

    private fun normalize(bankName: String?): String =
        bankName?.trim()?.lowercase() ?: ""
}
