package com.example.cashback.presentation.history

object HistoryScreenItemsDefault1 : Function1<Any?, Void?> {
    /**
     * Ignores its argument and always returns null, whatever item it receives.
     */
    override fun invoke(p1: Any?): Void? = null
}
