/*
 * Flips the stored airing reminder for an anime, launches reminder scheduling only when the toggle
 * turned it on, and confirms either outcome with a short toast.
 */
package com.example.ui.schedule

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.AiringScheduleItem
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callbacks used by the airing timeline row: long-press haptics and toggling an airing reminder.

private fun performRowLongPress(haptic: HapticFeedback, onLongClick: (() -> Unit)?) {
    // The haptic plays first and always, even when onLongClick is null.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onLongClick?.invoke()
}

private fun toggleRowReminder(
    repository: AnimeRepository,
    airingItem: AiringScheduleItem,
    scope: CoroutineScope,
    context: Context,
    settings: AppSettings,
    countdownText: String
) {
    // The returned flag is the new state, so true means the reminder was just switched on.
    val nowActive = repository.settingsManager.toggleAiringReminder(airingItem.anime.id)
    if (nowActive) {
        // Scheduling runs in the coroutine without being awaited, so the toast below can appear
        // before it finishes; switching off schedules or cancels nothing here.
        scope.launch {
            repository.scheduleAiringReminder(airingItem, settings, countdownText)
        }
    }
    // For episode 5 of a title shown as "X", the message reads "Reminder set for X Ep 5!".
    Toast.makeText(
        context,
        if (nowActive) {
            "Reminder set for " + airingItem.anime.displayTitle(settings.titleLanguagePreference) +
                " Ep " + airingItem.episode + "!"
        } else {
            "Airing reminder removed"
        },
        Toast.LENGTH_SHORT
    ).show()
}
