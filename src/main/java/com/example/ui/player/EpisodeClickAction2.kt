/*
 * When invoked, forwards only the captured episode's number to onEpisodeClick, not the Episode
 * object.
 */
package com.example.ui.player

import com.example.data.model.Episode

internal class EpisodeClickAction2(
    private val onEpisodeClick: (Int) -> Unit,
    private val ep: Episode
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(ep.number)
    }
}
