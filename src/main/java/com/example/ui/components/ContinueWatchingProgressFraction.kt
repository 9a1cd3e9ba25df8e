/*
 * Turns a continue-watching entry into a no-argument function that returns a Float.
 */
package com.example.ui.components

import com.example.data.model.WatchProgress

/**
 * ContinueWatchingProgressFraction — reads the entry's progress fraction on each call.
 *
 * @param item  Watch progress entry
 */
internal class ContinueWatchingProgressFraction(
    private val item: WatchProgress,
) : () -> Float {
    /**
     * Reads the progress fraction on each invoke rather than capturing one value at construction.
     */
    override fun invoke() = item.getProgressFraction()
}
