/*
 * Builds the player settings page as a fixed sequence of titled sections inside SettingsScaffold.
 * The screen reads the settings flow as Compose state and passes the current snapshot, together
 * with the shared settings manager, into a content helper for each section. The snapshot renders
 * current values and the manager is handed over for changes, so each emission of the flow
 * recomposes every section. The reset section and its confirmation dialog share one remembered
 * boolean: the section raises it, and the dialog's buttons receive it.
 */
package com.example.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.TextSecondary

/**
 * The optional layout-playground callback is used only by the layout section, which receives it
 * unchanged, including when it is null.
 */
@Composable
fun PlayerSettingsScreen(
    repository: AnimeRepository,
    onBackClick: () -> Unit,
    onOpenLayoutPlayground: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Read once during composition because CompositionLocal values are only available there; the
    // same context goes to both the reset section and the confirm handler.
    val context = LocalContext.current
    // The manager's current settings serve as the initial value, so the first frame shows real
    // values before the flow emits; each later emission replaces `settings` and recomposes every
    // section.
    val settings by repository.settings.collectAsState(initial = repository.settingsManager.settings)
    // One manager instance is shared by all sections, so every helper works against the same
    // settings store.
    val settingsManager = repository.settingsManager

    SettingsScaffold(
        title = "Player",
        subtitle = "Playback, gestures, lock and video output",
        onBackClick = onBackClick,
        modifier = modifier
    ) {
        // ═══════════════════════════ 1. STREAMING ═══════════════════════════
        SettingsSection(title = "STREAMING") {
            streamingContent(settings, settingsManager)
        }

        // ═══════════════════════════ 2. PLAYBACK BEHAVIOUR ═══════════════
        SettingsSection(title = "PLAYBACK BEHAVIOUR") {
            playbackBehaviourContent(settingsManager, settings)
        }

        // ═══════════════════════════ 3. GESTURES ═══════════════════════════
        SettingsSection(title = "GESTURES") {
            gesturesContent(settingsManager, settings)
        }

        // ═══════════════════════════ 4. HOLD TO SPEED ═════════════════════
        SettingsSection(title = "HOLD TO SPEED") {
            holdToSpeedContent(settingsManager, settings)
        }

        // ═══════════════════════════ 5. VIDEO OUTPUT ══════════════════════
        SettingsSection(title = "VIDEO OUTPUT") {
            videoOutputContent(settingsManager, settings)
        }

        // ═══════════════════════════ 6. PLAYER LAYOUT & CUSTOMIZATION ══════════
        SettingsSection(title = "PLAYER LAYOUT & CUSTOMIZATION") {
            playerLayoutContent(settingsManager, onOpenLayoutPlayground, settings)
        }

        // ═══════════════════════════ 7. PLAYER LOCK ═══════════════════════
        SettingsSection(title = "PLAYER LOCK") {
            playerLockContent(settingsManager, settings)
        }

        // ═══════════════════════════ 8. GOOGLE CAST ═══════════════════════
        SettingsSection(title = "GOOGLE CAST & SMART TV") {
            castContent(settingsManager, settings)
        }

        // ═══════════════════════════ 9. TRACKER SYNC ══════════════════════
        SettingsSection(title = "2-WAY TRACKER SYNC & SCROBBLER") {
            trackerSyncContent(settingsManager, settings)
        }

        // ═══════════════════════════ 10. DISCORD ═══════════════════════════
        SettingsSection(title = "DISCORD RICH PRESENCE") {
            discordContent(settingsManager, settings)
        }

        // ═══════════════════════════ 11. BACKGROUND AUDIO ═════════════════
        SettingsSection(title = "BACKGROUND AUDIO & PIP") {
            backgroundAudioContent(settingsManager, settings)
        }

        // ═══════════════════════════ 12. RESET ═════════════════════════════
        val showResetPlayerConfirmDialog = remember { mutableStateOf(false) }
        SettingsSection(title = "RESET") {
            // The MutableState is passed itself, not its value, so the reset section can set it to
            // true and open the dialog below.
            resetContent(settings, settingsManager, context, showResetPlayerConfirmDialog)
        }

        // The flag lives in `remember`, so it survives recomposition but not recreation of the
        // screen; while it is false the dialog is not composed at all.
        if (showResetPlayerConfirmDialog.value) {
            // Both dismissal paths, tapping outside and the dismiss button, receive the same flag,
            // so either can clear it and close the dialog.
            AlertDialog(
                onDismissRequest = {
                    onDismissResetDialog(showResetPlayerConfirmDialog)
                },
                title = {
                },
                text = {
                },
                confirmButton = {
                    onConfirmReset(settingsManager, context, showResetPlayerConfirmDialog)
                },
                dismissButton = {
                    dismissButtonContent(showResetPlayerConfirmDialog)
                },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }

        // The footer is placed after every section, so it always renders last on the page.
        Text(
            text = "Changes are saved the moment you make them.",
            color = TextSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal
        )

        // Adds 8dp of empty space after the footer so it does not sit flush against the bottom of
        // the scaffold content.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/** Streaming sources as display label to stored server id. */
private val SERVER_OPTIONS = listOf(
    "Mega (Recommended)" to "mega",
    "AllAnime" to "allanime",
    "AniEmbed" to "aniembed",
    "Viduki" to "viduki",
    "Web Embed (Fallback)" to "embed"
)

/** Sub/dub choices as display label to stored language value. */
private val LANGUAGE_OPTIONS = listOf(
    "Sub (Original audio + subtitles)" to "sub",
    "Dub (English audio)" to "dub"
)
