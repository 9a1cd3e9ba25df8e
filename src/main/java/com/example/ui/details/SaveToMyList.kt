/*
 * Adds the anime to the watchlist by always passing true, never toggling, then confirms with a
 * short toast.
 */
package com.example.ui.details

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository

suspend fun saveToMyList(repository: AnimeRepository, currentAnime: Anime, context: Context, activeStatus: WatchStatus) {
                                repository.toggleWatchlist(currentAnime.id, true, currentAnime)
                                // activeStatus appears only in the message text and is never
                                // passed to the repository.
                                Toast.makeText(context, "Saved to My List (${activeStatus.displayName})", Toast.LENGTH_SHORT).show()
                            }
