/*
 * Returns the captured progress's fraction on each call, so the value is read only when invoked.
 */
package com.example.ui.player

import com.example.data.model.WatchProgress

internal class ProgressFractionProvider(
    private val progress: WatchProgress
) : () -> Float {
    override fun invoke(): Float {
        return progress.getProgressFraction()
    }
}
