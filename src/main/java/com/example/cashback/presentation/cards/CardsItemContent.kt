/*
 * Draws one grouped card row of a lazy list by its index, and a tap writes that card into the
 * shared mutable state so anything reading it recomposes.
 */
package com.example.cashback.presentation.cards

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class CardsItemContent(
    private val items: List<GroupedUserCard>,
    private val showEditSheet: MutableState<GroupedUserCard?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val card = items[index]
        UserBankCardItem(
            card = card,
            modifier = Modifier.padding(horizontal = 15.dp)
        ) { showEditSheet.value = card }
    }
}
