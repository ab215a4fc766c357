/*
 * Lists the three offer tabs, each with the title displayed for it.
 */
package com.example.cashback.presentation.offers

enum class OffersTab(val title: String) {
    Relevant("Актуальное"),
    NotInterested("Не интересует"),
    Ordered("Оформленные")
}
