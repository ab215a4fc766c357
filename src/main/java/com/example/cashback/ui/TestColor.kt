/*
 * Attaches a Color to a node's semantics under a custom key, so UI tests can read back the color a
 * caller assigned to that node.
 */
package com.example.cashback.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics

fun Modifier.testColor(value: Color): Modifier = semantics {
    this[TestColorKey] = value
}

val TestColorKey = SemanticsPropertyKey<Color>(
    "TestColor"
)

@JvmName("testColorOf")
fun testColor(modifier: Modifier, value: Color): Modifier = modifier.testColor(value)
