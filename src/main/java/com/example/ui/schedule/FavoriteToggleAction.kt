/*
 * Suspending action that flips the captured anime's favorite flag through the repository and then
 * shows a toast.
 */
package com.example.ui.schedule

import android.content.Context
import android.widget.Toast

import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

class FavoriteToggleAction(
    private val repository: AnimeRepository,
    private val target: Anime,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.toggleFavorite(target.id, !target.isFavorite)
        // The toast uses the same negated captured flag as the stored value, so the message
        // matches what was written.
        Toast.makeText(
            context,
            if (!target.isFavorite) "Added to Favorites" else "Removed from Favorites",
            Toast.LENGTH_SHORT
        ).show()
    }
}
