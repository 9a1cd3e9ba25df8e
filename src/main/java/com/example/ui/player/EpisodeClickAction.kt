/*
 * A no-argument callback that passes the captured episode's number, not the episode, to
 * onEpisodeClick.
 */
package com.example.ui.player

import com.example.data.model.Episode

internal class EpisodeClickAction(
    private val onEpisodeClick: (Int) -> Unit,
    private val ep: Episode
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(ep.number)
    }
}
