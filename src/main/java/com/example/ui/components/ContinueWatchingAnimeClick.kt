/*
 * Binds an entry to a click callback as a no-argument function.
 */
package com.example.ui.components

import com.example.data.model.WatchProgress

/**
 * ContinueWatchingAnimeClick — click on a continue-watching entry
 * that passes its anime id on.
 *
 * @param onAnimeClick receives the entry's anime id
 * @param item         Watch progress entry
 */
internal class ContinueWatchingAnimeClick(
    private val onAnimeClick: (animeId: String) -> Unit,
    private val item: WatchProgress,
) : () -> Unit {
    /**
     * Only the anime id is passed; the episode number is not used here.
     */
    override fun invoke() = onAnimeClick(item.animeId)
}
