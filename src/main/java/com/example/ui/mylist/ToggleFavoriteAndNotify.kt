/*
 * Flips an anime's favorite flag in the repository, then shows a short toast describing the
 * change.
 */
package com.example.ui.mylist

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

internal suspend fun toggleFavoriteAndNotify(repository: AnimeRepository, target: Anime, context: Context) {
    repository.toggleFavorite(target.id, !target.isFavorite)
    // The message reads the pre-toggle flag, so false means the anime was just added.
    Toast.makeText(context, if (!target.isFavorite) "Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
}
