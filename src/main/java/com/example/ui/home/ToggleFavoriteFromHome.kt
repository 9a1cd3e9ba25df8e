/*
 * Flips an anime's favorite flag by sending the negation of its current value. The toast also uses
 * the old value, so a non-favorite shows "Added to Favorites".
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

suspend fun toggleFavoriteFromHome(
    repository: AnimeRepository,
    target: Anime,
    context: Context
) {
    repository.toggleFavorite(target.id, !target.isFavorite)
    Toast.makeText(context, if (!target.isFavorite) "Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
}
