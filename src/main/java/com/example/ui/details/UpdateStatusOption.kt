/*
 * Stores the chosen status's enum name against the anime's id, then shows a short toast with its
 * display name; apart from the wording it matches moveToWatchStatus.
 */
package com.example.ui.details

import android.content.Context
import android.widget.Toast
import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.repository.AnimeRepository

suspend fun updateStatusOption(repository: AnimeRepository, currentAnime: Anime, statusOption: WatchStatus, context: Context) {
                                                        repository.updateWatchStatus(currentAnime.id, statusOption.name)
                                                        // Shown only after the repository call returns, so a
                                                        // throwing update gives no toast.
                                                        Toast.makeText(context, "Status updated to ${statusOption.displayName}", Toast.LENGTH_SHORT).show()
                                                    }
