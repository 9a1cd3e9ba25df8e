/*
 * Draws one airing-schedule entry as a timeline row: a time label with an accent dash, a thin
 * vertical guide, and a pressable card. The card shows an image, the title, the episode, a
 * countdown badge, a watchlist button and, for upcoming episodes, a reminder button. One
 * interaction source feeds both the card's click handling and a spring scale animation, so
 * pressing the card shrinks it slightly. The reminder button edits the comma-separated id list in
 * the app settings. In a coroutine it schedules or cancels the alarm first, then saves the new
 * settings through the repository.
 */
package com.example.ui.schedule

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.AiringScheduleItem
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.LocalAppSettings
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.darkBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Watchlist state is only read from the item; toggling it is left entirely to onToggleWatchlist.
 * The button's icon and label change only when the caller recomposes this row with an updated
 * item. When onLongClick is null, a long press does nothing, not even haptic feedback.
 */
@Composable
fun AiringTimelineRow(
    airingItem: AiringScheduleItem,
    timeStr: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onToggleWatchlist: () -> Unit,
    repository: AnimeRepository,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val accent = LocalThemeAccent.current
    val appSettings = LocalAppSettings.current
    // The scope belongs to this composition, so reminder work launched from a click is cancelled
    // if the row leaves the screen before it finishes.
    val scope = rememberCoroutineScope()
    // The source is remembered so the same instance survives recomposition; combinedClickable
    // writes press events into it and collectIsPressedAsState reads them back.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Pressing sets the target to 0.97 and releasing sets it back to 1; the bouncy, low-stiffness
    // spring makes the card ease in and settle rather than snap.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "airing_item_scale"
    )

    Column(modifier = modifier.fillMaxWidth()) {
        // Timeline row anchor label representing airing time (drawn seamlessly above)
        Row(
            modifier = Modifier.padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 12 by 3 dp accent dash marks where this entry sits on the timeline, just left of
            // the time text.
            Box(
                modifier = Modifier
                    .width(12.dp)
                    .height(3.dp)
                    .background(accent, RoundedCornerShape(2.dp))
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = timeStr,
                color = textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // Timeline line next to the detail card containing cover info, title, episode details and click binding
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Vertical timeline line segment next to the episode card
            Box(
                modifier = Modifier
                    .width(16.dp)
                    .padding(start = 5.dp, top = 4.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // The guide line has a fixed 86 dp height and is not measured against the card
                // beside it.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(86.dp) // Approximate anchor line height matching banner cards
                        .background(Color(0x33FFFFFF), RoundedCornerShape(1.dp))
                )
            }

            // The 16 dp line column and this 6 dp gap together set how far the card is indented
            // from the time label.
            Spacer(modifier = Modifier.width(6.dp))

            // Individual episode card
            Row(
                modifier = Modifier
                    .weight(1f)
                    .scale(scale)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(0.5.dp, darkBorder, RoundedCornerShape(12.dp))
                    .combinedClickable(
                        interactionSource = interactionSource,
                        indication = ripple(color = accent),
                        onLongClick = {
                            onLongClick?.let {
                                // Haptics run only when a long-press callback exists; any
                                // exception is printed and the callback still runs afterwards.
                                try {
                                    haptics.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
                                } catch (e: Exception) { e.printStackTrace() }
                                // Here it is the non-null onLongClick captured by let.
                                it()
                            }
                        },
                        onClick = onClick
                    )
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Anime thumbnail
                AsyncImage(
                    model = airingItem.anime.bannerImage.ifEmpty { airingItem.anime.coverImage },
                    contentDescription = airingItem.anime.title,
                    modifier = Modifier
                        .size(width = 110.dp, height = 74.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )

                Spacer(modifier = Modifier.width(12.dp))

                // Info column
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    // The title language is chosen from the current app settings, and long titles
                    // are cut to two lines with an ellipsis.
                    Text(
                        text = airingItem.anime.displayTitle(appSettings.titleLanguagePreference),
                        color = textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 17.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    // Calculate time countdown from current time
                    val nowSeconds = remember { System.currentTimeMillis() / 1000L }
                    // Both the item's time and the clock are whole seconds. nowSeconds is
                    // remembered with no key, so the text is fixed at first composition and does
                    // not tick. A change in airingAt recomputes against that same stored time. For
                    // example, diff 90000 gives "Airs in 1d 1h", 5400 gives "Airs in 1h 30m", 1800
                    // gives "Airs in 30m", and -7200 gives "Aired 2h ago". The boundaries are
                    // strict: 86400 reads "24h 0m", 3600 reads "60m", and 0 reads "Aired 0h ago".
                    val airingStatus = remember(airingItem.airingAt) {
                        val diff = airingItem.airingAt - nowSeconds
                        if (diff > 86400) {
                            "Airs in ${diff / 86400L}d ${(diff % 86400L) / 3600L}h"
                        } else if (diff > 3600) {
                            "Airs in ${diff / 3600L}h ${(diff % 3600L) / 60L}m"
                        } else if (diff > 0) {
                            "Airs in ${diff / 60L}m"
                        } else if (diff > -86400) {
                            "Aired ${(-diff) / 3600L}h ago"
                        } else {
                            "Aired"
                        }
                    }

                    // This uses the same frozen clock as the status text, so both agree that an
                    // airing time equal to now has already aired.
                    val hasAiredByCountdown = (airingItem.airingAt - nowSeconds) <= 0L

                    // Remind Me Toggle setup
                    val isReminded = remember(appSettings.airingReminderIds, airingItem.anime.id) {
                        // Each comma-separated entry is trimmed and compared exactly with the
                        // anime id. The result is remembered per id string and anime id, so it
                        // changes only when new settings reach this composable.
                        appSettings.airingReminderIds.split(",").map { it.trim() }.contains(airingItem.anime.id)
                    }

                    // The episode label sits beside a status badge whose look depends on whether
                    // the episode has aired.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = "Episode ${airingItem.episode}",
                            color = textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )

                        // Aired episodes get a muted translucent-white badge; upcoming ones use a
                        // faint accent fill with a stronger accent border.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (hasAiredByCountdown) Color(0x22FFFFFF) else accent.copy(alpha = 0.16f))
                                .border(
                                    0.5.dp,
                                    if (hasAiredByCountdown) Color(0x33FFFFFF) else accent.copy(alpha = 0.4f),
                                    RoundedCornerShape(6.dp)
                                )
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The small accent dot appears only on upcoming episodes, as a
                                // live marker.
                                if (!hasAiredByCountdown) {
                                    Box(
                                        modifier = Modifier
                                            .size(5.dp)
                                            .background(accent, CircleShape)
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                                Text(
                                    text = airingStatus,
                                    color = if (hasAiredByCountdown) textSecondary else accent,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // This action row always has the watchlist button; the reminder button is
                    // added only for future episodes.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Watchlist toggle button
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (airingItem.anime.isInWatchlist) accent.copy(alpha = 0.2f) else Color(0x33FFFFFF))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple(color = accent),
                                    onClick = onToggleWatchlist
                                )
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Both the icon and the label switch on isInWatchlist: Check with "In
                            // List", or Add with "My List".
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                val watchlistIcon = if (airingItem.anime.isInWatchlist) Icons.Default.Check else Icons.Default.Add
                                Icon(
                                    imageVector = watchlistIcon,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = if (airingItem.anime.isInWatchlist) accent else textPrimary
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = if (airingItem.anime.isInWatchlist) "In List" else "My List",
                                    color = if (airingItem.anime.isInWatchlist) accent else textPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }

                        // Remind me toggle button
                        val isFuture = (airingItem.airingAt - nowSeconds) > 0L
                        // isFuture is the exact opposite of hasAiredByCountdown, so an aired
                        // episode never shows a reminder button, even if its id is still stored.
                        if (isFuture) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(if (isReminded) accent.copy(alpha = 0.2f) else Color(0x22FFFFFF))
                                    .clickable {
                                        // isReminded is the remembered value from this
                                        // composition, so rapid taps before the settings update
                                        // arrives all take the same branch.
                                        if (isReminded) {
                                            // Toggle off notification alert
                                            val currentIds = appSettings.airingReminderIds
                                                .split(",")
                                                .filter { it.trim().isNotEmpty() && it.trim() != airingItem.anime.id }
                                            // Blank entries and every copy of this id are dropped,
                                            // and the rest are joined back with commas. For
                                            // example, "5, 9,,7" minus "9" becomes "5,7"; the kept
                                            // tokens keep their own spacing.
                                            val newIdsString = currentIds.joinToString(",")
                                            // The updated settings are copied from the values seen
                                            // at click time, before the coroutine runs.
                                            val updated = appSettings.copy(airingReminderIds = newIdsString)

                                            // The alarm is cancelled before the list is saved; if
                                            // cancelling throws, the save in this coroutine never
                                            // happens.
                                            scope.launch {
                                                com.example.utils.ReminderReceiver.cancelAiringReminder(context, airingItem)
                                                repository.saveSettings(updated)
                                            }
                                        } else {
                                            // Toggle on alert - if required exact alarm permission, prompt system settings
                                            val alarmManager = context.getSystemService(android.content.Context.ALARM_SERVICE) as android.app.AlarmManager
                                            // On API 31 and newer, when exact alarms are not
                                            // allowed, the user is sent to the system screen for
                                            // that permission instead. Nothing is scheduled or
                                            // saved, so the user must tap again after granting it.
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                                                val intent = android.content.Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                                                    // NEW_TASK lets the settings screen start even when
                                                    // the context is not an activity.
                                                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                }
                                                try {
                                                    context.startActivity(intent)
                                                } catch (e: Exception) {
                                                    // If no activity can handle the intent, the error is
                                                    // only printed and the click still ends without a
                                                    // reminder.
                                                    e.printStackTrace()
                                                }
                                                // This returns only from the click lambda, skipping
                                                // scheduling, saving and the toast.
                                                return@clickable
                                            }

                                            // If the id is already stored, the settings object is
                                            // reused unchanged so the id is not added twice.
                                            // Otherwise the id is appended after a comma, or
                                            // stored alone when the list is empty. For example,
                                            // "12" plus "34" becomes "12,34".
                                            val updated = if (appSettings.airingReminderIds.split(",").filter { it.trim().isNotEmpty() }.contains(airingItem.anime.id)) {
                                                appSettings
                                            } else {
                                                appSettings.copy(airingReminderIds = appSettings.airingReminderIds.let { if (it.isEmpty()) airingItem.anime.id else "$it,${airingItem.anime.id}" })
                                            }
                                            // The alarm is scheduled first and then the list is
                                            // saved. The button changes to "Alert On" only after
                                            // the saved settings come back through
                                            // LocalAppSettings.
                                            scope.launch {
                                                com.example.utils.ReminderReceiver.scheduleAiringReminder(context, airingItem)
                                                repository.saveSettings(updated)
                                            }

                                            // The toast is shown right away on the click, before
                                            // the launched scheduling and saving have run.
                                            android.widget.Toast.makeText(
                                                context,
                                                "\uD83D\uDD14 Alert set! You will be notified when Episode ${airingItem.episode} airs.",
                                                android.widget.Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The bell is tinted with the accent colour only while this
                                    // anime's id is in the reminder list.
                                    Icon(
                                        imageVector = Icons.Default.Notifications,
                                        contentDescription = "Airing alert",
                                        modifier = Modifier.size(13.dp),
                                        tint = if (isReminded) accent else textSecondary
                                    )
                                    Spacer(modifier = Modifier.width(3.dp))
                                    // The label follows the same isReminded value as the bell, so
                                    // the text and icon always change together.
                                    Text(
                                        text = if (isReminded) "Alert On" else "Remind Me",
                                        color = if (isReminded) accent else textSecondary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
