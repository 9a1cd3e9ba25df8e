/*
 * Removes an anime from favorites when isFavRemoval is true, otherwise from the watchlist, then
 * shows a short toast naming that list.
 */
package com.example.ui.mylist

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

internal suspend fun removeFromList(
    isFavRemoval: Boolean,
    repository: AnimeRepository,
    target: Anime,
    context: Context
) {
    if (isFavRemoval) {
        repository.toggleFavorite(target.id, false)
        Toast.makeText(context, "Removed from Favorites", Toast.LENGTH_SHORT).show()
    } else {
        // Only the watchlist call receives the full Anime as well as its id.
        repository.toggleWatchlist(target.id, false, target)
        Toast.makeText(context, "Removed from Watchlist", Toast.LENGTH_SHORT).show()
    }
}
