/*
 * Binds an entry to a dismiss callback as a no-argument function.
 */
package com.example.ui.components

import com.example.data.model.WatchProgress

/**
 * ContinueWatchingDismissClick — dismiss click for a continue-watching entry.
 *
 * @param onDismissItem receives the entry's id
 * @param item          Watch progress entry to dismiss
 */
internal class ContinueWatchingDismissClick(
    private val onDismissItem: (id: String) -> Unit,
    private val item: WatchProgress,
) : () -> Unit {
    /**
     * Passes the entry's own id, not its anime id, to the dismiss callback.
     */
    override fun invoke() = onDismissItem(item.id)
}
