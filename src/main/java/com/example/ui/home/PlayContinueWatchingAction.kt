/*
 * Starts playback by handing an entry's anime id and episode number to the play callback.
 */
package com.example.ui.home

import com.example.data.model.WatchProgress

class PlayContinueWatchingAction(
    private val item: WatchProgress,
    private val onPlayClick: (String, Int) -> Unit
) {
    operator fun invoke() {
        onPlayClick(item.animeId, item.episodeNumber)
    }
}
