/*
 * The Profile tab: a header with the avatar, name, bio and banner colour; avatar choice from the
 * gallery or from presets; one row per settings screen plus usage stats and sync; appearance and
 * privacy switches; backup export and import (clipboard, Downloads, a picked file, pasted JSON);
 * and the data resets. Every action runs one of the helpers beside this file inside the screen's
 * coroutine scope. Destructive actions ask first when confirmDestructiveActions is on and run
 * straight away otherwise.
 */
package com.example.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.repository.AnimeRepository
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.getThemeAccentColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Accent names getThemeAccentColor knows; also the banner colours besides "Default". */
private val accentNames = listOf("Emerald", "Indigo", "Sakura", "Violet", "Cyan", "Gold", "Amber", "Crimson")

/**
 * Preset avatars, SVGs drawn by an avatar service from a seed. The service's base URL is read
 * from the system property avatars.url at each call, so tests can point it at a stand-in.
 */
internal fun avatarPresets(): List<AvatarPreset> {
    val base = System.getProperty("avatars.url", "https://api.dicebear.com/9.x")
    return listOf(
        AvatarPreset("Wanderer", "$base/adventurer/svg?seed=Wanderer", "SVG"),
        AvatarPreset("Pixel", "$base/pixel-art/svg?seed=Pixel", "SVG"),
        AvatarPreset("Mecha", "$base/bottts/svg?seed=Mecha", "SVG"),
        AvatarPreset("Sakura", "$base/lorelei/svg?seed=Sakura", "SVG"),
        AvatarPreset("Chibi", "$base/thumbs/svg?seed=Chibi", "SVG"),
        AvatarPreset("Kawaii", "$base/fun-emoji/svg?seed=Kawaii", "SVG")
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(
    repository: AnimeRepository,
    onUsageStatsClick: () -> Unit,
    onSyncAnalyticsClick: () -> Unit,
    onPlayerSettingsClick: () -> Unit,
    onSubtitleSettingsClick: () -> Unit,
    onDownloadSettingsClick: () -> Unit,
    onLibrarySettingsClick: () -> Unit,
    onNotificationSettingsClick: () -> Unit,
    onConfirmationsSettingsClick: () -> Unit,
    onPlaygroundClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is handed to every helper below, which also use it for their toasts, and to the
    // avatar copy.
    val context = LocalContext.current
    // The helpers toast after suspending, so their coroutines resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Only the two clipboard exports use this: the menu's quick export and the backup section's
    // copy button.
    val clipboardManager = LocalClipboardManager.current
    // Every change to the settings flow recomposes the screen. Because `settings` is a delegated
    // local, click lambdas read its current value when they run, not the value from when they were
    // built.
    val settings by repository.settings.collectAsState()
    // Writes go through this manager and come back to the UI only through the settings flow above,
    // so controls never hold their own copy of a setting.
    val settingsManager = repository.settingsManager

    // Kept as a MutableState rather than a delegate so the backup helpers can take it and write
    // their result text; an empty string hides the status line.
    val backupStatusMessage = remember { mutableStateOf("") }
    // Holds "MERGE" or "REPLACE". The import buttons set it before opening the file picker, and
    // importBackupFromUri receives it when the picked file comes back.
    val importModeState = remember { mutableStateOf("MERGE") }
    // The pasted-JSON field's text, passed as state to the merge and replace helpers.
    val importJsonText = remember { mutableStateOf("") }
    // These three flags are passed whole to ConfirmDialog and to some helpers, so they stay
    // MutableState rather than delegated booleans.
    val showClearHistoryConfirmation = remember { mutableStateOf(false) }
    val showClearUsageStatsConfirmation = remember { mutableStateOf(false) }
    val showResetConfirmationDialog = remember { mutableStateOf(false) }
    // Local-only flags that no helper needs, so plain delegates are enough.
    var showEditProfile by remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }

    // The picked image is copied off the main thread; a failed copy leaves the avatar as it was.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // Launched in the Main-dispatched scope, so the settings write after the IO hop runs
            // back on the main thread.
            scope.launch {
                // Only a non-null path from the copy is written through updateAvatarPath.
                withContext(Dispatchers.IO) { copyAvatarToFiles(repository, context, it) }
                    ?.let { path -> settingsManager.updateAvatarPath(path) }
            }
        }
    }
    // The suggested file name comes from the launch call below. A null uri, meaning the user
    // cancelled, starts nothing.
    val jsonFileExportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { scope.launch { exportBackupToUri(repository, context, it, backupStatusMessage) } }
    }
    val jsonFileImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { importBackupFromUri(repository, context, it, importModeState, backupStatusMessage) } }
    }
    // Shared by the overflow menu item and the Data row so both follow the same
    // confirmDestructiveActions rule: set the flag to show the dialog, or reset at once.
    val requestResetAll: () -> Unit = {
        if (settings.confirmDestructiveActions) showResetConfirmationDialog.value = true
        else scope.launch { resetAllDataFromMenu(repository, context) }
    }

    // Recomputed on each recomposition, which also checks the stored file with File.exists each
    // time.
    val avatarModel = getEffectiveAvatarModel(settings.avatarPath, settings.avatarUrl)
    val accent = LocalThemeAccent.current
    // "Default" follows the live theme accent. Any other stored name, for example "Cyan", goes
    // through getThemeAccentColor.
    val bannerColor = if (settings.profileBannerColor == "Default") accent else getThemeAccentColor(settings.profileBannerColor)

    // Everything but the dialogs sits in one vertically scrolling column. The dialogs are composed
    // after it, outside the scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
    ) {
        // ---------------- Header ----------------
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(bannerColor.copy(alpha = 0.55f), DarkBackground)))
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clip comes before the background, so the surface fill and the cropped image
                // both end up round.
                Box(
                    modifier = Modifier.size(80.dp).clip(CircleShape).background(DarkSurface),
                    contentAlignment = Alignment.Center
                ) {
                    // avatarModel is null only when neither the file nor the URL applies, and then
                    // the Person icon is drawn instead.
                    if (avatarModel != null) {
                        AsyncImage(model = avatarModel, contentDescription = "Avatar", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    } else {
                        Icon(Icons.Filled.Person, contentDescription = "Avatar", tint = TextSecondary, modifier = Modifier.size(48.dp))
                    }
                }
                Spacer(Modifier.width(16.dp))
                // weight(1f) gives name and bio the leftover width, which pushes the edit and menu
                // buttons to the row's end.
                Column(Modifier.weight(1f)) {
                    Text(settings.username, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(settings.profileBio, color = TextSecondary, fontSize = 13.sp)
                }
                IconButton(onClick = { showEditProfile = true }) { Icon(Icons.Filled.Edit, contentDescription = "Edit profile") }
                // Wrapping the button and menu in a Box anchors the DropdownMenu to the MoreVert
                // button.
                Box {
                    IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "More options") }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // The menu is closed before the export is launched, so it disappears at
                        // once rather than after the suspend call.
                        DropdownMenuItem(text = { Text("Quick export") }, onClick = {
                            menuExpanded = false
                            scope.launch { quickExportToClipboard(repository, clipboardManager, context) }
                        })
                        // Goes through requestResetAll, so this item may show the confirmation
                        // dialog instead of resetting.
                        DropdownMenuItem(text = { Text("Reset all data") }, onClick = {
                            menuExpanded = false
                            requestResetAll()
                        })
                    }
                }
            }
        }

        // ---------------- Avatar ----------------
        ProfileSection("AVATAR") {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // avatarPresets() runs during composition, so the list is rebuilt and avatars.url
                // is read again on every recomposition.
                items(avatarPresets()) { preset ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.clickable {
                            // The old copied file is removed first, using the path read at click
                            // time. The new avatar is written after that, so the path being
                            // deleted is the one before this change.
                            scope.launch {
                                removeAvatarFile(settings.avatarPath)
                                settingsManager.updateAvatar(null, preset.url)
                            }
                        }
                    ) {
                        // Each preset thumbnail is loaded by Coil straight from its URL.
                        AsyncImage(
                            model = preset.url,
                            contentDescription = preset.name,
                            modifier = Modifier.size(52.dp).clip(CircleShape).background(DarkSurface)
                        )
                        Text(preset.name, fontSize = 12.sp)
                        Text(preset.type, fontSize = 10.sp, color = TextSecondary)
                    }
                }
            }
            // Gallery choice and removal sit below the presets.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { avatarPicker.launch("image/*") }) { Text("Choose from gallery") }
                // Disabled when avatarModel is null, which means no existing file and no preset
                // URL.
                OutlinedButton(enabled = avatarModel != null, onClick = {
                    scope.launch {
                        // Same order as a preset choice: delete the copied file, then clear the
                        // avatar through updateAvatar(null).
                        removeAvatarFile(settings.avatarPath)
                        settingsManager.updateAvatar(null)
                    }
                }) { Text("Remove avatar") }
            }
        }

        // ---------------- Screens ----------------
        ProfileSection("ACTIVITY & SETTINGS") {
            // These rows only call the screen's callbacks; where each one leads is up to the
            // caller.
            ProfileNavRow(Icons.Filled.Analytics, "Usage stats", "Watch time, streaks and top titles", onUsageStatsClick)
            ProfileNavRow(Icons.Filled.Sync, "Sync & analytics", "Import from MyAnimeList or AniList", onSyncAnalyticsClick)
            ProfileNavRow(Icons.Filled.PlayCircle, "Player", "Servers, playback, gestures", onPlayerSettingsClick)
            ProfileNavRow(Icons.Filled.Subtitles, "Subtitles", "Language, size and style", onSubtitleSettingsClick)
            ProfileNavRow(Icons.Filled.Download, "Downloads", "Quality, location and limits", onDownloadSettingsClick)
            ProfileNavRow(Icons.AutoMirrored.Filled.LibraryBooks, "Library", "Continue watching and season labels", onLibrarySettingsClick)
            ProfileNavRow(Icons.Filled.Notifications, "Notifications", "Airing and download alerts", onNotificationSettingsClick)
            ProfileNavRow(Icons.Filled.VerifiedUser, "Confirmations", "Prompts before irreversible actions", onConfirmationsSettingsClick)
            ProfileNavRow(Icons.Filled.Dashboard, "Player layout playground", "Arrange the player controls", onPlaygroundClick)
        }

        // ---------------- Appearance & privacy ----------------
        ProfileSection("APPEARANCE") {
            // FlowRow wraps the chips onto new lines. A chip is selected by plain string equality,
            // so a stored accent outside accentNames leaves no chip selected.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                accentNames.forEach { name ->
                    FilterChip(
                        selected = settings.themeAccent == name,
                        onClick = { settingsManager.updateThemeAccent(name) },
                        label = { Text(name) }
                    )
                }
            }
            // The switch shows the stored value and each toggle writes straight through the
            // manager.
            ProfileSwitchRow("AMOLED black", settings.amoledMode) { settingsManager.updateAmoledMode(it) }
            ProfileSwitchRow("Reduce animations", settings.reduceAnimations) { settingsManager.updateReduceAnimations(it) }
            // Shown to two decimals, so a multiplier of 1.1 reads "×1.10".
            Text("Font size ×${"%.2f".format(settings.fontScaleMultiplier)}", fontSize = 14.sp)
            // The Slider is continuous, with no steps. Each drag movement issues an update, and
            // the thumb follows the value that returns through the settings flow.
            Slider(
                value = settings.fontScaleMultiplier,
                onValueChange = { v -> settingsManager.update { it.copy(fontScaleMultiplier = v) } },
                valueRange = 0.85f..1.25f
            )
        }
        ProfileSection("PRIVACY") {
            ProfileSwitchRow("Incognito mode", settings.incognitoMode) { settingsManager.updateIncognitoMode(it) }
            // Ad blocking has no dedicated setter here and goes through the generic copy-based
            // update.
            ProfileSwitchRow("Block ads in embed players", settings.adBlockEnabled) { v -> settingsManager.update { it.copy(adBlockEnabled = v) } }
        }

        // ---------------- Backup ----------------
        ProfileSection("BACKUP & RESTORE") {
            // The helpers write this message; it stays until a later backup action replaces it.
            if (backupStatusMessage.value.isNotEmpty()) {
                Text(backupStatusMessage.value, color = accent, fontSize = 13.sp)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    scope.launch { copyBackupToClipboard(repository, clipboardManager, context, backupStatusMessage) }
                }) { Text("Copy backup to clipboard") }
                // This helper is handed the export launcher as well as the status state.
                OutlinedButton(onClick = {
                    scope.launch { saveBackupToDownloads(repository, context, jsonFileExportLauncher, backupStatusMessage) }
                }) { Text("Save to Downloads") }
                // The suggested name includes System.currentTimeMillis, so each export proposes a
                // different file name.
                OutlinedButton(onClick = {
                    jsonFileExportLauncher.launch("zenith_anime_backup_${System.currentTimeMillis()}.json")
                }) { Text("Export to file") }
                // The mode is stored before the picker opens. The button pressed last decides how
                // the returned file is imported.
                listOf("MERGE" to "Import file (Merge)", "REPLACE" to "Import file (Replace)").forEach { (mode, label) ->
                    OutlinedButton(onClick = {
                        importModeState.value = mode
                        jsonFileImportLauncher.launch(arrayOf("application/json", "*/*"))
                    }) { Text(label) }
                }
            }
            // maxLines limits how much of the text is shown at once, not how much can be pasted.
            OutlinedTextField(
                value = importJsonText.value,
                onValueChange = { importJsonText.value = it },
                label = { Text("Paste backup JSON") },
                maxLines = 4,
                modifier = Modifier.fillMaxWidth()
            )
            // Both buttons hand the same pasted text state to their helper; they differ only in
            // merge versus replace.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    scope.launch { importBackupMerge(repository, context, importJsonText, backupStatusMessage) }
                }) { Text("Merge pasted") }
                OutlinedButton(onClick = {
                    scope.launch { importBackupReplace(repository, context, importJsonText, backupStatusMessage) }
                }) { Text("Replace with pasted") }
            }
        }

        // ---------------- Data ----------------
        ProfileSection("DATA") {
            // A null icon leaves out both the icon and its spacer. The confirmation rule is the
            // same as for requestResetAll.
            ProfileNavRow(null, "Clear watch history", "Forget every episode's progress") {
                if (settings.confirmDestructiveActions) showClearHistoryConfirmation.value = true
                else scope.launch { clearWatchHistory(repository, context) }
            }
            ProfileNavRow(null, "Clear usage statistics", "Reset watch time, sessions and streaks") {
                if (settings.confirmDestructiveActions) showClearUsageStatsConfirmation.value = true
                else scope.launch { clearUsageStats(repository, context) }
            }
            // Passes the shared lambda, so this row and the menu item behave the same.
            ProfileNavRow(null, "Reset all app data", "Library, history, stats and settings", requestResetAll)
        }
        // Leaves room below the last section at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }

    // The dialog-confirmed clear also receives the flag, while the direct clear above does not.
    ConfirmDialog(showClearHistoryConfirmation, "Clear watch history?", "All saved progress will be removed.", "Clear") {
        scope.launch { clearWatchHistory(repository, context, showClearHistoryConfirmation) }
    }
    // Confirming hands the dialog flag to a separate helper, clearUsageStatsAndHideDialog.
    ConfirmDialog(showClearUsageStatsConfirmation, "Clear usage statistics?", "Watch time, sessions and streaks will start from zero.", "Clear") {
        scope.launch { clearUsageStatsAndHideDialog(repository, context, showClearUsageStatsConfirmation) }
    }
    // The dialog path calls resetAllDataFromDialog with the flag; the direct path calls
    // resetAllDataFromMenu without it.
    ConfirmDialog(showResetConfirmationDialog, "Reset all data?", "Your library, history, statistics and settings will be erased.", "Reset") {
        scope.launch { resetAllDataFromDialog(repository, context, showResetConfirmationDialog) }
    }
    // The dialog is composed only while open. Its remembered fields are dropped on close and start
    // again from the current settings the next time it opens.
    if (showEditProfile) {
        EditProfileDialog(
            name = settings.username,
            bio = settings.profileBio,
            banner = settings.profileBannerColor,
            onDismiss = { showEditProfile = false },
            onSave = { name, bio, banner ->
                settingsManager.updateProfile(name, bio)
                settingsManager.update { it.copy(profileBannerColor = banner) }
                showEditProfile = false
            }
        )
    }
}

/** A titled group of rows on a rounded surface. */
@Composable
internal fun ProfileSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // ProfileSection emits the title and the surface as two siblings into the caller's column, not
    // as one wrapped unit.
    Text(
        title,
        color = TextSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 6.dp)
    )
    // The modifier order matters: the outer 12dp padding insets the rounded surface from the
    // screen edge, and the padding after background insets the content inside it.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(DarkSurface)
            .padding(12.dp),
        content = content
    )
}

/** A clickable row with an optional icon, a title, a subtitle and a chevron. */
@Composable
private fun ProfileNavRow(icon: ImageVector?, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before the vertical padding, so the padding is part of the touch area.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)
    ) {
        if (icon != null) {
            // No content description, because the title text already labels the row.
            Icon(icon, contentDescription = null, tint = LocalThemeAccent.current)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp)
            Text(subtitle, color = TextSecondary, fontSize = 12.sp)
        }
        // The chevron is always drawn, even on rows without an icon.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = TextSecondary)
    }
}

/** A title with a switch at the end; the whole row toggles. */
@Composable
internal fun ProfileSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the single toggle target, announced with Role.Switch.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
    ) {
        Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display-only, so a tap on it reaches the row's
        // toggleable instead.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Shown while [visible] is true; Cancel only hides it, the confirm button runs [onConfirm]. */
@Composable
private fun ConfirmDialog(visible: MutableState<Boolean>, title: String, text: String, confirmLabel: String, onConfirm: () -> Unit) {
    // Nothing is composed while hidden, so the dialog is absent, not just invisible.
    if (!visible.value) return
    // The confirm button does not clear visible by itself; onConfirm decides when the dialog goes
    // away. Back, outside taps and Cancel all set the flag to false.
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = { visible.value = false }) { Text("Cancel") } }
    )
}

/** Name, bio and banner colour, saved together. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditProfileDialog(name: String, bio: String, banner: String, onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    // remember has no keys, so these take the arguments only when the dialog enters composition.
    // Later changes to the arguments are ignored while it is open.
    var nameText by remember { mutableStateOf(name) }
    var bioText by remember { mutableStateOf(bio) }
    var bannerChoice by remember { mutableStateOf(banner) }
    // Save passes the name and bio trimmed and the banner as chosen; Cancel and dismissal call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit profile") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = nameText, onValueChange = { nameText = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(value = bioText, onValueChange = { bioText = it }, label = { Text("Bio") }, singleLine = true)
                // "Default" comes first, followed by the eight accent names.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (listOf("Default") + accentNames).forEach { option ->
                        FilterChip(selected = bannerChoice == option, onClick = { bannerChoice = option }, label = { Text(option) })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(nameText.trim(), bioText.trim(), bannerChoice) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
