/*
 * Binds one anime to a long-click handler so the handler can run without arguments.
 */
package com.example.ui.home

import com.example.data.model.Anime

class AnimeLongClickAction(
    private val onAnimeLongClick: (Anime) -> Unit,
    private val anime: Anime
) : Function0<Unit> {
    override fun invoke() {
        onAnimeLongClick(anime)
    }
}
