/*
 * Saves the chosen display mode, then applies it to whichever player is active. The native player
 * gets it as a resize mode, and the embedded player gets it as a lowercased setFit message.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.example.data.repository.AnimeRepository

internal fun applyPlayerMode(
    repository: AnimeRepository,
    player: ExoPlayer,
    mode: String,
    embedController: EmbedPlayerController,
    usingEmbedFallback: MutableState<Boolean>
) {
    repository.settingsManager.update { it.copy(videoFitMode = mode) }

    // The flag picks only the target; the mode is saved either way.
    if (!usingEmbedFallback.value) {
        player.applyResizeMode(mode)
    } else {
        embedController.send(
            "setFit",
            mode.lowercase()
        )
    }
}
