/*
 * Saves a new watch status for the item, then shows a short toast naming it.
 */
package com.example.ui.details

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository

suspend fun moveToWatchStatus(repository: AnimeRepository, item: Anime, status: WatchStatus, context: Context) {
                            // The enum constant's name is stored, while displayName only labels
                            // the toast.
                            repository.updateWatchStatus(item.id, status.name)
                            // Runs only after the suspend call returns, so no toast appears if the
                            // update throws.
                            Toast.makeText(context, "Moved to ${status.displayName}", Toast.LENGTH_SHORT).show()
                        }
