/*
 * Builds the long-press dialog for one episode of the details screen. A header shows the episode
 * thumbnail, its number and title and a close button; below it are action rows to play the
 * episode, mark it watched, save it for offline play and share a link to it. Like
 * AnimeQuickActionDialog, every action calls onDismiss first and then the caller's callback, and
 * share falls back to ShareUtils.shareAnime (with the episode number) when onShare is null.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.Anime
import com.example.data.model.Episode
import com.example.data.util.ShareUtils
import com.example.ui.theme.LocalAppSettings
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Quick-action dialog for an episode — play, mark watched, download, share.
 * [isWatched] and [isDownloaded] only change the labels of their rows.
 */
@Composable
fun EpisodeQuickActionDialog(
    anime: Anime,
    episode: Episode,
    isWatched: Boolean,
    isDownloaded: Boolean,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onMarkWatched: () -> Unit,
    onDownload: () -> Unit,
    onShare: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val themeAccent = LocalThemeAccent.current
    val settings = LocalAppSettings.current

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.clip(RoundedCornerShape(18.dp)),
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A 16:9 thumbnail box, cropped like the episode cards of the details screen.
                AsyncImage(
                    model = episode.thumbnail.ifBlank { anime.coverImage },
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 80.dp, height = 45.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Episode ${episode.number}",
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        episode.title,
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = onDismiss, content = dialogCloseIcon)
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                HorizontalDivider(color = darkBorder, thickness = 0.5.dp)
                QuickActionRow(
                    icon = Icons.Default.PlayArrow,
                    title = if (isWatched) "Watch Again" else "Play Episode ${episode.number}",
                    tint = themeAccent,
                    onClick = { onDismiss(); onPlay() }
                )
                QuickActionRow(
                    icon = Icons.Default.CheckCircle,
                    title = if (isWatched) "Watched" else "Mark as Watched",
                    tint = if (isWatched) themeAccent else textPrimary,
                    onClick = { onDismiss(); onMarkWatched() }
                )
                QuickActionRow(
                    icon = if (isDownloaded) Icons.Default.DownloadDone else Icons.Default.Download,
                    title = if (isDownloaded) "Downloaded" else "Download for Offline Play",
                    tint = if (isDownloaded) themeAccent else textPrimary,
                    onClick = { onDismiss(); onDownload() }
                )
                QuickActionRow(
                    icon = Icons.Default.Share,
                    title = "Share Episode",
                    tint = textPrimary,
                    onClick = {
                        onDismiss()
                        if (onShare != null) onShare()
                        else ShareUtils.shareAnime(context, anime, settings.titleLanguagePreference, episode.number)
                    }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close", color = themeAccent, fontWeight = FontWeight.Bold)
            }
        }
    )
}
