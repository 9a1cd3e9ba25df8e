/*
 * Adapts an Anime into a no-argument click handler that passes that anime's id to the callback.
 */
package com.example.ui.details

import com.example.data.model.Anime

class AnimeClickAction(private val onRelatedAnimeClick: (String) -> Unit, private val rel: Anime) : () -> Unit {
    override fun invoke() {
        onRelatedAnimeClick(rel.id)
    }
}
