/*
 * Clears the view's keep-screen-on flag when the player leaves composition, so the display can
 * sleep again.
 */
package com.example.ui.player

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposeEffect(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
