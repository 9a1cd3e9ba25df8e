/*
 * Suspending callback that adds one reminder notification for an upcoming episode. It builds the
 * notification from the airing item, the user's title-language preference and a countdown string
 * it receives already formatted.
 */
package com.example.ui.schedule

import com.example.data.model.AiringScheduleItem
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository

class AiringReminderAction(
    private val repository: AnimeRepository,
    private val airingItem: AiringScheduleItem,
    private val settings: AppSettings,
    private val countdownText: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The title is computed twice with the same preference, so the heading and the stored
        // anime title always match.
        repository.addNotification(
            title = "Reminder: ${airingItem.anime.displayTitle(settings.titleLanguagePreference)}",
            message = "Episode ${airingItem.episode} is scheduled to air ($countdownText)!",
            animeId = airingItem.anime.id,
            animeTitle = airingItem.anime.displayTitle(settings.titleLanguagePreference),
            coverImage = airingItem.anime.coverImage,
            episodeNumber = airingItem.episode
        )
    }
}
