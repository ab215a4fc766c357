/*
 * Switches the window holding this composition to SOFT_INPUT_ADJUST_NOTHING while the composable
 * is in composition, and puts back the saved mode on dispose; both writes go through the window
 * manager so the live window applies them.
 */
package com.example.cashback.presentation.components

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * Включает режим наложения для клавиатуры, пока активен Compose-экран,
 * и возвращает исходный режим при уходе с экрана.
 */
@Composable
fun KeyboardOverlayForSheet() {
    val view = LocalView.current

    // The Unit key makes this run once per entry into composition, so recomposition never
    // re-applies or restores the mode.
    DisposableEffect(Unit) {
        val rootView = view.rootView
        val layoutParams = rootView.layoutParams as? WindowManager.LayoutParams
        val ownerWindowManager = rootView.context.getSystemService(WindowManager::class.java)
        // Saved before the change so onDispose can restore it; without window params it stays null
        // and nothing is restored.
        val originalSoftInputMode = layoutParams?.softInputMode

        if (layoutParams != null && ownerWindowManager != null) {
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            // Errors from updateViewLayout are caught and dropped.
            runCatching { ownerWindowManager.updateViewLayout(rootView, layoutParams) }
        }

        onDispose {
            if (layoutParams != null && ownerWindowManager != null && originalSoftInputMode != null) {
                layoutParams.softInputMode = originalSoftInputMode
                runCatching { ownerWindowManager.updateViewLayout(rootView, layoutParams) }
            }
        }
    }
}
