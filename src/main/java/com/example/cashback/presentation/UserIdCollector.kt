/*
 * Copies each emitted user id, including null, into shared state and then sets the ready flag.
 * Nothing here ever clears that flag.
 */
package com.example.cashback.presentation

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class UserIdCollector(
    private val userId: MutableState<Int?>,
    private val isReady: MutableState<Boolean>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        userId.value = value
        isReady.value = true
    }
}
