/*
 * Calls onReturn on every ON_RESUME of the given back stack entry, including the first;
 * addObserver also replays it at once if the entry is already resumed.
 */
package com.example.cashback.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry

@Composable
fun OnScreenReturnEffect(entry: NavBackStackEntry, onReturn: () -> Unit) {
    // The observer is built once per entry, so reading this state lets it call the newest
    // onReturn.
    val currentOnReturn = rememberUpdatedState(onReturn)

    DisposableEffect(entry) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                currentOnReturn.value()
            }
        }

        entry.lifecycle.addObserver(observer)

        onDispose {
            entry.lifecycle.removeObserver(observer)
        }
    }
}
