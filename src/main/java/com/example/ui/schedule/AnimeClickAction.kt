/*
 * Click callback that passes only the bound item's anime id to the supplied handler.
 */
package com.example.ui.schedule

import com.example.data.model.AiringScheduleItem

class AnimeClickAction(
    private val onAnimeClick: (String) -> Unit,
    private val item: AiringScheduleItem
) : Function0<Unit> {
    override fun invoke(): Unit =
        onAnimeClick(item.anime.id)
}
