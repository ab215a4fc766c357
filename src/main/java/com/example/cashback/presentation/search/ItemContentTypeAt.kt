/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.example.cashback.presentation.search

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
