/*
 * Builds a modal dialog of shortcut actions for one anime. It shows a header with the cover, the
 * title and a type/year/rating line, then an optional row of watch-status chips, then a list of
 * action rows and a Close button. Every action calls onDismiss first and then the caller's
 * callback, so the dialog is closed before the action runs. Optional callbacks left null hide
 * their rows, except share, which falls back to ShareUtils.shareAnime. QuickActionRow draws each
 * list entry as a full-width, clickable icon-and-label line.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.Anime
import com.example.data.model.WatchStatus
import com.example.data.util.ShareUtils
import com.example.ui.theme.LocalAppSettings
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.accentRed
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Quick-action dialog for an anime — shows shortcuts
 * (play, favorite, watchlist, download, share, etc.).
 */
@Composable
fun AnimeQuickActionDialog(
    anime: Anime,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleWatchlist: () -> Unit,
    onDownload: (() -> Unit)? = null,
    onToggleCompleted: (() -> Unit)? = null,
    onChangeWatchStatus: ((WatchStatus) -> Unit)? = null,
    onViewDetails: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The context is used only by the share fallback, which needs it to call
    // ShareUtils.shareAnime.
    val context = LocalContext.current
    val themeAccent = LocalThemeAccent.current
    val settings = LocalAppSettings.current
    // The title is resolved once with the user's language preference and used for both the header
    // text and the cover's content description; the share fallback passes the same preference.
    val animeTitle = anime.displayTitle(settings.titleLanguagePreference)
    // The raw stored status is parsed once here, and every chip below compares itself against this
    // value.
    val currentStatus = WatchStatus.fromRaw(anime.watchStatus)

    // These theme colours are read once in the dialog scope, so the chips and their labels all use
    // the same values.
    val surfaceColor = MaterialTheme.colorScheme.surface
    val surfaceVarColor = MaterialTheme.colorScheme.surfaceVariant
    val backgroundColor = MaterialTheme.colorScheme.background

    // Passing onDismiss as onDismissRequest lets the back gesture or a tap outside close the
    // dialog. The 18dp clip is applied on top of whatever modifier the caller passed.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.clip(RoundedCornerShape(18.dp)),
        containerColor = surfaceColor,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The cover box is fixed at 50 by 70dp, and Crop fills it completely whatever the
                // image's aspect ratio.
                AsyncImage(
                    model = anime.coverImage,
                    contentDescription = animeTitle,
                    modifier = Modifier
                        .size(width = 50.dp, height = 70.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column whatever width the cover and spacer leave, so a
                // long title wraps and ellipsizes after two lines instead of widening the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        animeTitle,
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(3.dp))
                    // The fields are interpolated as they are, so a type of TV, a year of 2020 and
                    // a rating of 8.5 read "TV • 2020 • ★ 8.5".
                    Text(
                        "${anime.type} • ${anime.year} • ★ ${anime.rating}",
                        color = textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // This divider separates the header from the body and is drawn whether or not the
                // status selector appears.
                HorizontalDivider(color = darkBorder, thickness = 0.5.dp)

                // Watch status quick selector.
                if (onChangeWatchStatus != null) {
                    // The whole selector, including its label and trailing divider, is composed
                    // only when the caller supplies onChangeWatchStatus.
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "WATCH STATUS",
                        color = textSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(6.dp))
                    // Horizontal scrolling keeps every chip reachable when together they are wider
                    // than the dialog.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One chip is drawn per WatchStatus constant, in declaration order. A chip
                        // counts as selected only when the anime is in the watchlist and its
                        // parsed status matches, so an anime outside the watchlist shows no
                        // highlighted chip even if a status is stored.
                        WatchStatus.values().forEach { status ->
                            val isSelected = anime.isInWatchlist && currentStatus == status
                            // A selected chip is filled and outlined with the accent colour, while
                            // the others use surfaceVariant with a darkBorder outline; both shapes
                            // use the same 14dp radius, so the border follows the clip.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(if (isSelected) themeAccent else surfaceVarColor)
                                    .border(
                                        0.5.dp,
                                        if (isSelected) themeAccent else darkBorder,
                                        RoundedCornerShape(14.dp)
                                    )
                                    .clickable {
                                        // The dialog is dismissed before the new status is
                                        // reported, the same order every action in this dialog
                                        // follows.
                                        onDismiss()
                                        onChangeWatchStatus(status)
                                    }
                                    .padding(horizontal = 10.dp, vertical = 5.dp)
                            ) {
                                // On a selected chip the label takes the background colour so it
                                // stays readable on the accent fill, and it is drawn bold.
                                Text(
                                    status.displayName,
                                    color = if (isSelected) backgroundColor else textPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }
                    // The closing divider belongs to the selector block, so without a selector the
                    // action rows follow the header divider directly.
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(color = darkBorder, thickness = 0.5.dp)
                }

                // The play row is always present, and its label always names episode 1 because
                // onPlay takes no episode argument.
                QuickActionRow(
                    icon = Icons.Default.PlayArrow,
                    title = "Play Episode 1",
                    tint = themeAccent,
                    onClick = { onDismiss(); onPlay() }
                )

                // Rows whose callbacks are optional are composed only when the caller provides
                // them.
                if (onViewDetails != null) {
                    QuickActionRow(
                        icon = Icons.Default.Info,
                        title = "View Anime Details",
                        tint = textPrimary,
                        onClick = { onDismiss(); onViewDetails() }
                    )
                }

                // The icon, label and tint all switch on isFavorite, and the label names the
                // action a tap will perform, not the current state.
                QuickActionRow(
                    icon = if (anime.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    title = if (anime.isFavorite) "Remove from Favorites" else "Add to Favorites",
                    tint = if (anime.isFavorite) accentRed else textPrimary,
                    onClick = { onDismiss(); onToggleFavorite() }
                )

                // The watchlist row switches the same way on isInWatchlist and uses the accent
                // tint while the anime is saved.
                QuickActionRow(
                    icon = if (anime.isInWatchlist) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                    title = if (anime.isInWatchlist) "Remove from Watchlist" else "Save to Watchlist",
                    tint = if (anime.isInWatchlist) themeAccent else textPrimary,
                    onClick = { onDismiss(); onToggleWatchlist() }
                )

                // When the anime is completed, the label offers "Mark as Watching"; otherwise it
                // offers "Mark as Completed". Either way the tap calls the same onToggleCompleted.
                if (onToggleCompleted != null) {
                    QuickActionRow(
                        icon = Icons.Default.CheckCircle,
                        title = if (anime.isCompleted) "Mark as Watching" else "Mark as Completed",
                        tint = if (anime.isCompleted) themeAccent else textPrimary,
                        onClick = { onDismiss(); onToggleCompleted() }
                    )
                }
                // The download row appears only when a download callback is given.
                if (onDownload != null) {
                    QuickActionRow(
                        icon = Icons.Default.Download,
                        title = "Download for Offline Play",
                        tint = textPrimary,
                        onClick = { onDismiss(); onDownload() }
                    )
                }

                // Share is always shown. A caller-supplied onShare takes precedence; otherwise the
                // built-in share runs with the context and the same title preference used in the
                // header.
                QuickActionRow(
                    icon = Icons.Default.Share,
                    title = "Share Anime",
                    tint = textPrimary,
                    onClick = {
                        onDismiss()
                        if (onShare != null) onShare() else ShareUtils.shareAnime(context, anime, settings.titleLanguagePreference)
                    }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Close only dismisses the dialog and triggers no other action.
                Text("Close", color = themeAccent, fontWeight = FontWeight.Bold)
            }
        }
    )
}

/**
 * Draws one action line: an icon tinted with the given colour followed by a label in textPrimary.
 * The tint therefore colours only the icon and never the label.
 */
@Composable
fun QuickActionRow(
    icon: ImageVector,
    title: String,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable is applied before padding, so the padded area around the icon and label also
    // responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label beside it already names the
        // action.
        Icon(imageVector = icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
