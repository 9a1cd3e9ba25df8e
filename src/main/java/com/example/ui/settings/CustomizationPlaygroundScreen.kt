/*
 * The video player layout playground: a live preview of the modern player over the controls
 * that shape it. The user reorders and hides the top-bar buttons, anchors the play button,
 * sizes the icons, picks the accent, the scrim and the seek-bar look, and the lock side. Each
 * change is written at once through the settings manager, and the preview draws from the same
 * settings snapshot, so it follows every change. The preview's clock is simulated: its play
 * button runs it one second per second. Reset puts every layout field back through
 * resetPlayerLayoutPlayground, behind a confirmation when destructive actions must be confirmed.
 * The accent, icon size and play-button anchor rules at the bottom serve the real player too.
 */
package com.example.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.SettingsManager
import com.example.data.model.AppSettings
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.AccentCyan
import com.example.ui.theme.AccentRed
import com.example.ui.theme.AccentYellow
import com.example.ui.theme.AnimeGreen
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * Every top-bar control the modern player knows, by the ids `playerTopBarOrder` and
 * `playerHiddenControls` list.
 */
internal val PLAYER_CONTROLS = listOf(
    PlayerControlDef("audio", "Audio", Icons.Filled.Audiotrack, "Switch between sub and dub audio"),
    PlayerControlDef("subtitles", "Subtitles", Icons.Filled.ClosedCaption, "Pick or turn off a subtitle track"),
    PlayerControlDef("speed", "Speed", Icons.Filled.Speed, "Change the playback speed"),
    PlayerControlDef("servers", "Servers", Icons.Filled.Dns, "Switch to another streaming server"),
    PlayerControlDef("fit", "Fit", Icons.Filled.AspectRatio, "Fit, cover, stretch or zoom the video"),
    PlayerControlDef("episodes", "Episodes", Icons.AutoMirrored.Filled.PlaylistPlay, "Open the episode list"),
    PlayerControlDef("pip", "Picture In Picture", Icons.Filled.PictureInPictureAlt, "Keep watching in a floating window"),
    PlayerControlDef("fullscreen", "Fullscreen", Icons.Filled.Fullscreen, "Rotate to full screen")
)

/** Splits a comma-separated id list, dropping blanks; "" gives an empty list. */
private fun idList(value: String): List<String> = value.split(",").map { it.trim() }.filter { it.isNotEmpty() }

/** The NavHost hands over the repository and pops the back stack through [onBack]. */
@Composable
fun CustomizationPlaygroundScreen(
    repository: AnimeRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val settingsManager = repository.settingsManager
    val settings by repository.settings.collectAsState(initial = settingsManager.settings)
    var showResetDialog by remember { mutableStateOf(false) }

    SettingsScaffold(
        title = "Player Layout Playground",
        subtitle = "Move, hide and restyle the player controls",
        onBackClick = onBack,
        modifier = modifier
    ) {
        SettingsSection(title = "LIVE PREVIEW") {
            PlayerLivePreview(settings)
            if (settings.useLegacyPlayerLayout) {
                Text(
                    "The legacy layout is on, so the player shows its classic controls instead.",
                    color = TextSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 10.dp)
                )
            }
        }

        SettingsSection(title = "TOP BAR BUTTONS") {
            // Ids in the stored order that name no known control are skipped, not dropped: a
            // move rewrites only the known ones in their new order.
            val order = idList(settings.playerTopBarOrder).mapNotNull { id -> PLAYER_CONTROLS.find { it.id == id } }
            val hidden = idList(settings.playerHiddenControls)
            order.forEachIndexed { index, def ->
                if (index > 0) SettingsDivider()
                ControlOrderRow(
                    def = def,
                    visible = def.id !in hidden,
                    canMoveUp = index > 0,
                    canMoveDown = index < order.lastIndex,
                    onMove = { delta -> moveControl(settingsManager, order.map { it.id }, index, index + delta) },
                    onVisibleChange = { visible -> setControlHidden(settingsManager, def.id, !visible) }
                )
            }
        }

        SettingsSection(title = "CONTROLS") {
            SettingChoiceRow(
                title = "Play button position",
                selectedValue = settings.playerTransportPosition,
                options = listOf("Center", "Bottom", "Bottom Left"),
                onOptionSelect = { v -> settingsManager.update { it.copy(playerTransportPosition = v) } },
                description = "Where play and pause sit"
            )
            SettingsDivider()
            SettingChoiceRow(
                title = "Control size",
                selectedValue = settings.playerControlSize,
                options = listOf("Compact", "Standard", "Large"),
                onOptionSelect = { v -> settingsManager.update { it.copy(playerControlSize = v) } },
                description = "Size of every player icon"
            )
            SettingsDivider()
            SettingChoiceRow(
                title = "Accent colour",
                selectedValue = settings.playerAccentOverride,
                options = listOf("Theme", "Green", "Cyan", "Yellow", "Red"),
                onOptionSelect = { v -> settingsManager.update { it.copy(playerAccentOverride = v) } },
                description = "Colour of the play button and the seek bar; Theme follows the app accent"
            )
            SettingsDivider()
            SettingChoiceRow(
                title = "Seek bar style",
                selectedValue = settings.playerSeekbarStyle,
                options = listOf("Modern", "Classic", "Minimal"),
                onOptionSelect = { v -> settingsManager.update { it.copy(playerSeekbarStyle = v) } },
                description = "Modern is thick, Classic thin, Minimal a hairline"
            )
            SettingsDivider()
            SettingSliderRow(
                title = "Video dimming",
                value = settings.playerOverlayDimAlpha,
                valueRange = 0f..1f,
                valueLabel = { "${(it * 100).toInt()}%" },
                onValueChange = { v -> settingsManager.update { it.copy(playerOverlayDimAlpha = v) } },
                subtitle = "How dark the video gets while the controls show",
                steps = 9
            )
            SettingsDivider()
            SettingChoiceRow(
                title = "Lock button side",
                selectedValue = settings.lockButtonSide,
                options = listOf("Left", "Right"),
                onOptionSelect = { v -> settingsManager.update { it.copy(lockButtonSide = v) } },
                description = "Which edge of the player holds the lock button"
            )
            SettingsDivider()
            SettingSwitchRow(
                title = "Legacy Video Player Layout",
                subtitle = "Use the classic player layout instead of this one",
                checked = settings.useLegacyPlayerLayout,
                onCheckedChange = { v -> settingsManager.update { it.copy(useLegacyPlayerLayout = v) } }
            )
        }

        SettingsSection(title = "RESET") {
            SettingActionRow(
                title = "Reset Player Layout",
                subtitle = "Restore the default button order, visibility, sizes and colours",
                destructive = true,
                onClick = {
                    if (settings.confirmDestructiveActions) showResetDialog = true
                    else resetLayout(settingsManager, context)
                }
            )
        }
        if (showResetDialog) {
            AlertDialog(
                onDismissRequest = { showResetDialog = false },
                title = { Text("Reset player layout?", fontWeight = FontWeight.Bold) },
                text = { Text("Every layout option will go back to its default.", fontSize = 14.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        showResetDialog = false
                        resetLayout(settingsManager, context)
                    }) { Text("Reset") }
                },
                dismissButton = {
                    TextButton(onClick = { showResetDialog = false }) { Text("Cancel") }
                },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/** Puts every layout field back to its default and confirms with a toast. */
private fun resetLayout(settingsManager: SettingsManager, context: Context) {
    settingsManager.resetPlayerLayoutPlayground()
    Toast.makeText(context, "Player layout reset", Toast.LENGTH_SHORT).show()
}

/** Moves the control at [from] to [to] in [ids] and stores the new order. */
private fun moveControl(settingsManager: SettingsManager, ids: List<String>, from: Int, to: Int) {
    val reordered = ids.toMutableList().apply { add(to, removeAt(from)) }
    settingsManager.update { it.copy(playerTopBarOrder = reordered.joinToString(",")) }
}

/** Adds [id] to, or takes it out of, the hidden list, read fresh inside the update. */
private fun setControlHidden(settingsManager: SettingsManager, id: String, hidden: Boolean) {
    settingsManager.update { s ->
        val ids = idList(s.playerHiddenControls) - id
        s.copy(playerHiddenControls = (if (hidden) ids + id else ids).joinToString(","))
    }
}

/** One top-bar button: its icon and text, arrows to move it, and a switch that shows it. */
@Composable
private fun ControlOrderRow(
    def: PlayerControlDef,
    visible: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMove: (Int) -> Unit,
    onVisibleChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(def.icon, contentDescription = null, tint = if (visible) TextPrimary else TextSecondary)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(def.name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(def.description, color = TextSecondary, fontSize = 12.sp)
        }
        IconButton(onClick = { onMove(-1) }, enabled = canMoveUp) {
            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Move ${def.name} up")
        }
        IconButton(onClick = { onMove(1) }, enabled = canMoveDown) {
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Move ${def.name} down")
        }
        Switch(checked = visible, onCheckedChange = onVisibleChange, modifier = Modifier.testTag("show_${def.id}"))
    }
}

/**
 * A 16:9 sketch of the modern player drawn from [settings]: the scrim, the visible top-bar
 * buttons in their order (tagged "preview_top_bar"), the lock on its side, the transport at its
 * anchor, and the seek bar with the simulated clock.
 */
@Composable
private fun PlayerLivePreview(settings: AppSettings) {
    val duration = 24 * 60_000L
    var position by remember { mutableLongStateOf(4 * 60_000L + 12_000L) }
    var playing by remember { mutableStateOf(false) }
    // The clock runs only while the preview's play button is on, one second per second, and
    // wraps at the end of the episode.
    LaunchedEffect(playing) {
        while (playing) {
            delay(1000)
            position = (position + 1000) % duration
        }
    }
    val accent = playerAccentColor(settings.playerAccentOverride)
    val iconSize = playerIconSize(settings.playerControlSize)
    val hidden = idList(settings.playerHiddenControls)
    val topBar = idList(settings.playerTopBarOrder).filter { it !in hidden }
        .mapNotNull { id -> PLAYER_CONTROLS.find { it.id == id } }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF2B3A55))
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = settings.playerOverlayDimAlpha)))
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).testTag("preview_top_bar"),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            topBar.forEach { Icon(it.icon, contentDescription = it.name, tint = Color.White, modifier = Modifier.size(iconSize)) }
        }
        Icon(
            Icons.Filled.Lock,
            contentDescription = "Lock",
            tint = Color.White,
            modifier = Modifier
                .align(if (settings.lockButtonSide == "Right") Alignment.CenterEnd else Alignment.CenterStart)
                .padding(8.dp)
                .size(iconSize)
        )
        Row(
            modifier = Modifier
                .align(playerTransportAlignment(settings.playerTransportPosition))
                .padding(start = 8.dp, end = 8.dp, bottom = if (settings.playerTransportPosition == "Center") 0.dp else 28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { playing = !playing }) {
                Icon(
                    if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Pause preview" else "Play preview",
                    tint = accent,
                    modifier = Modifier.size(iconSize * 1.5f)
                )
            }
        }
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(formatSimTime(position), color = Color.White, fontSize = 10.sp)
            val barHeight = when (settings.playerSeekbarStyle) {
                "Classic" -> 2.dp
                "Minimal" -> 1.dp
                else -> 4.dp
            }
            Box(
                modifier = Modifier.weight(1f).padding(horizontal = 6.dp).height(barHeight)
                    .clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.3f))
            ) {
                Box(Modifier.fillMaxWidth(position.toFloat() / duration).fillMaxHeight().background(accent))
            }
            Text(formatSimTime(duration), color = Color.White, fontSize = 10.sp)
        }
    }
}

/** The play button and seek bar colour of [override]; "Theme" follows the app accent. */
@Composable
internal fun playerAccentColor(override: String): Color = when (override) {
    "Green" -> AnimeGreen
    "Cyan" -> AccentCyan
    "Yellow" -> AccentYellow
    "Red" -> AccentRed
    else -> MaterialTheme.colorScheme.primary
}

/** The player's icon size for a control size. */
internal fun playerIconSize(size: String): Dp = when (size) {
    "Compact" -> 18.dp
    "Large" -> 30.dp
    else -> 24.dp
}

/** Where the play button and its neighbours sit for a play button position. */
internal fun playerTransportAlignment(position: String): Alignment = when (position) {
    "Bottom" -> Alignment.BottomCenter
    "Bottom Left" -> Alignment.BottomStart
    else -> Alignment.Center
}
