/*
 * Maps a list index to the key function's result for that item.
 */
package com.example.cashback.presentation.search

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
