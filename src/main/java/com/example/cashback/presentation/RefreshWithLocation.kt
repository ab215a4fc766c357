/*
 * Updates location state from the current permission check, then always calls refresh. Because the
 * calls are sequential, the refresh starts only after the location branch returns.
 */
package com.example.cashback.presentation

import android.content.Context

import com.example.cashback.presentation.main.viewmodel.MainViewModel
import com.example.cashback.utils.hasLocationPermission

internal suspend fun refreshWithLocation(context: Context, viewModel: MainViewModel) {
    if (hasLocationPermission(context)) {
        applyLocationOrFallback(context, viewModel)
    } else {
        viewModel.onLocationUnavailable()
    }
    viewModel.refresh()
}
