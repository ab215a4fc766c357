package com.example.cashback.presentation

/**
 * Returns null for every argument, whatever item it gets.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
