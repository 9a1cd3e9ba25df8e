/*
 * A no-argument callback that reports the captured episode through its number to onEpisodeClick.
 */
package com.example.ui.player

import com.example.data.model.Episode

internal class EpisodeClickAction3(
    private val onEpisodeClick: (Int) -> Unit,
    private val ep: Episode
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(ep.number)
    }
}
