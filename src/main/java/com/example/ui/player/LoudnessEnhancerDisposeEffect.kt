/*
 * Disables and releases the loudness enhancer held in the shared reference, if one is set. Errors
 * are swallowed, so a failing audio effect cannot break disposal.
 */
package com.example.ui.player

import android.media.audiofx.LoudnessEnhancer

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

internal class LoudnessEnhancerDisposeEffect(
    private val enhancer: Ref.ObjectRef<LoudnessEnhancer?>
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            enhancer.element?.setEnabled(false)
            enhancer.element?.release()
        }
    }
}
