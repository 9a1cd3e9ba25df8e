/*
 * Deletes saved progress for one anime, then shows a toast naming it; the toast appears only after
 * the delete returns.
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast
import com.example.data.repository.AnimeRepository

suspend fun removeFromContinueWatching(
    repository: AnimeRepository,
    targetId: String,
    context: Context,
    pendingTitle: String
) {
    repository.deleteProgressByAnime(targetId)
    Toast.makeText(context, "Removed $pendingTitle from Continue Watching", Toast.LENGTH_SHORT).show()
}
