/*
 * Shows the system bars again when the player leaves composition. When the controller is null, it
 * does nothing.
 */
package com.example.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsDisposeEffect(
    private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
