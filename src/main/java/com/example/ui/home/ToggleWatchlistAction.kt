/*
 * Flips the watchlist membership of one anime in the repository and tells the user by toast which
 * way it went.
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

class ToggleWatchlistAction(
    private val hero: Anime,
    private val repository: AnimeRepository,
    private val context: Context
) {
    suspend operator fun invoke() {
        // This is the opposite of the held snapshot's flag. For example, false gives true and the
        // "Added" message.
        val nextState = !hero.isInWatchlist
        repository.toggleWatchlist(hero.id, nextState, hero)
        Toast.makeText(context, if (nextState) "Added to My List" else "Removed from My List", Toast.LENGTH_SHORT).show()
    }
}
