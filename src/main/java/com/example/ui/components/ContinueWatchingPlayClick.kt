/*
 * Wraps a continue-watching entry and a play callback as a no-argument function that, when
 * invoked, passes on the entry's anime id and episode number.
 */
package com.example.ui.components

import com.example.data.model.WatchProgress

/**
 * ContinueWatchingPlayClick — play click for a continue-watching entry.
 *
 * @param onPlayClick  receives the entry's anime id and episode number
 * @param item         Watch progress entry to resume
 */
internal class ContinueWatchingPlayClick(
    private val onPlayClick: (animeId: String, episode: Int) -> Unit,
    private val item: WatchProgress,
) : () -> Unit {
    override fun invoke() = onPlayClick(item.animeId, item.episodeNumber)
}
