/*
 * Takes the anime off the watchlist by always passing false rather than the negated current flag,
 * then shows a short confirming toast.
 */
package com.example.ui.details

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository

suspend fun removeFromMyList(repository: AnimeRepository, currentAnime: Anime, context: Context) {
                                repository.toggleWatchlist(currentAnime.id, false, currentAnime)
                                Toast.makeText(context, "Removed from My List", Toast.LENGTH_SHORT).show()
                            }
