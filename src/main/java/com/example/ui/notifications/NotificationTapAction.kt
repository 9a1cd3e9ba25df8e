/*
 * Handles a tap on one notification: marks it read in the background, finds which anime it refers
 * to, and opens that anime, or else the downloads screen for download notifications.
 */
package com.example.ui.notifications

import androidx.compose.runtime.State

import com.example.data.model.Anime
import com.example.data.model.AppNotification
import com.example.data.repository.AnimeRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NotificationTapAction(
    private val scope: CoroutineScope,
    private val notif: AppNotification,
    private val onAnimeClick: ((String) -> Unit)?,
    private val onDownloadsClick: (() -> Unit)?,
    private val repository: AnimeRepository,
    private val allAnime: State<List<Anime>>
) : () -> Unit {
    override fun invoke() {
        // Fire-and-forget: the navigation below runs at once and does not wait for this write.
        scope.launch { repository.markNotificationRead(notif.id) }
        
        // Navigation logic:
        var targetAnimeId: String? = null
        
        // 1. Try to extract AnimeId embedded in Notification ID
        if (notif.id.startsWith("notif_aid_")) {
            val rest = notif.id.removePrefix("notif_aid_")
            // Keeps the text up to the first underscore, so notif_aid_123_ep5 gives 123; with no
            // underscore the whole rest is used.
            val extractedId = rest.substringBefore("_")
            if (extractedId.isNotBlank()) targetAnimeId = extractedId
        }

        // 2. Try to match by thumbnail URL, or by title appearing in the notification title or message
        if (targetAnimeId == null) {
            // The first anime in list order wins if its cover equals a non-blank thumbnail or its
            // title appears in the notification's title or message.
            val matchedAnime = allAnime.value.find { a -> 
                (notif.animeThumbnail.isNotBlank() && a.coverImage == notif.animeThumbnail) || 
                notif.title.contains(a.title, ignoreCase = true) || 
                notif.message.contains(a.title, ignoreCase = true)
            }
            targetAnimeId = matchedAnime?.id
        }

        if (targetAnimeId != null && onAnimeClick != null) {
            onAnimeClick(targetAnimeId)
        } else if (notif.tag.equals("DOWNLOAD", ignoreCase = true) && onDownloadsClick != null) {
            onDownloadsClick()
        }
    }
}
