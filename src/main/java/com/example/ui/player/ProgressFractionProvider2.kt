/*
 * Reads progressFraction from the captured progress at call time rather than at construction.
 */
package com.example.ui.player

import com.example.data.model.WatchProgress

internal class ProgressFractionProvider2(
    private val progress: WatchProgress
) : () -> Float {
    override fun invoke(): Float {
        return progress.getProgressFraction()
    }
}
