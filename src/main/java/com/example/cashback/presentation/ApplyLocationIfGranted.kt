/*
 * When permission is granted, hands location handling to applyLocationOrFallback; otherwise tells
 * the view model that location is unavailable.
 */
package com.example.cashback.presentation

import android.content.Context

import com.example.cashback.presentation.main.viewmodel.MainViewModel

internal suspend fun applyLocationIfGranted(granted: Boolean, viewModel: MainViewModel, context: Context) {
    if (granted) {
        applyLocationOrFallback(context, viewModel)
    } else {
        viewModel.onLocationUnavailable()
    }
}
