/*
 * A key function that returns null for every item it gets.
 */
package com.example.cashback.presentation.search

object NullItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
