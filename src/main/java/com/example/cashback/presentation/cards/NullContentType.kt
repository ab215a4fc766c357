/*
 * A content-type function that gives null for every item.
 */
package com.example.cashback.presentation.cards

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
