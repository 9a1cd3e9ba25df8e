/*
 * Sends the entry's anime id to the click callback. The episode number is ignored.
 */
package com.example.ui.home

import com.example.data.model.WatchProgress

class OpenContinueAnimeAction(
    private val item: WatchProgress,
    private val onAnimeClick: (String) -> Unit
) {
    operator fun invoke() {
        onAnimeClick(item.animeId)
    }
}
