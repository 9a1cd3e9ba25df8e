/*
 * The list sync screen opened from Profile. The user picks MyAnimeList or AniList, enters a
 * username (saved as malUsername or anilistUsername, which the launch-time auto-sync reads),
 * chooses which statuses to import and whether to erase the current watchlist first, then runs the
 * import with a spinner and a result line. Below that: the auto-sync-on-open switch, a watchlist
 * backup (device storage, else clipboard), copying the watchlist JSON, importing a JSON backup file
 * in MERGE or REPLACE mode, and merging pasted legacy JSON.
 */
package com.example.ui.sync

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.repository.AnimeRepository
import com.example.ui.profile.ProfileSection
import com.example.ui.profile.ProfileSwitchRow
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.TextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FlowRow is an experimental layout API, hence the opt-in. All of the screen's choices are local
 * state except the two usernames and the auto-sync switch, which are read from and written to
 * settings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MalSyncScreen(
    repository: AnimeRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is used for the blank-name toast here and is handed to the sync and import
    // helpers.
    val context = LocalContext.current
    // The helpers toast after suspending, so their coroutines resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // The clipboard is handed only to the backup and copy helpers.
    val clipboardManager = LocalClipboardManager.current
    // The username field and the auto-sync switch draw from this collected value, so a write
    // through settingsManager shows up only once it comes back through repository.settings.
    val settings by repository.settings.collectAsState()
    val settingsManager = repository.settingsManager

    // The provider is compared literally with "MyAnimeList" in three places, so any other value is
    // treated as AniList. rememberSaveable keeps it across recreation.
    var selectedProvider by rememberSaveable { mutableStateOf("MyAnimeList") }
    // All five status filters start on, so by default every status is imported.
    var syncWatching by rememberSaveable { mutableStateOf(true) }
    var syncCompleted by rememberSaveable { mutableStateOf(true) }
    var syncOnHold by rememberSaveable { mutableStateOf(true) }
    var syncDropped by rememberSaveable { mutableStateOf(true) }
    var syncPlanToWatch by rememberSaveable { mutableStateOf(true) }
    // Erasing starts off, so an import leaves the current watchlist in place unless the user turns
    // this on.
    var eraseExisting by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the choices above: the busy flag and the result line start over
    // whenever the screen is recreated.
    var isSyncing by remember { mutableStateOf(false) }
    var syncResultText by remember { mutableStateOf("") }
    // This is held as a MutableState object rather than a delegated var, so that the holder itself
    // can be passed to the backup and import helpers and they can set it.
    val backupStatusMsg = remember { mutableStateOf("") }
    // This is written just before the file picker opens and read when the picker returns. It
    // defaults to "MERGE" until the Replace button sets "REPLACE".
    val pendingFileImportMode = remember { mutableStateOf("MERGE") }
    val legacyJsonInput = remember { mutableStateOf("") }

    // This is recomputed on each recomposition. Tapping the AniList chip makes the field show
    // settings.anilistUsername instead of malUsername, with no copy kept on this screen.
    val syncUsername = if (selectedProvider == "MyAnimeList") settings.malUsername else settings.anilistUsername
    // OpenDocument hands back null when the user cancels the picker, and then nothing is launched.
    // Otherwise the import receives the mode holder, so it sees whichever mode button was tapped
    // last.
    val jsonFileImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { importJsonBackup(repository, context, it, pendingFileImportMode, backupStatusMsg) } }
    }

    // The whole column scrolls, because the two sections together can be taller than the screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
    ) {
        // Header row: a back arrow that calls onBack, next to the screen title.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Sync & backup", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        ProfileSection("IMPORT A LIST") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choosing a chip only changes the local provider. It also decides which settings
                // field the username box reads and writes, and what the import button names.
                listOf("MyAnimeList", "AniList").forEach { provider ->
                    FilterChip(selected = selectedProvider == provider, onClick = { selectedProvider = provider }, label = { Text(provider) })
                }
            }
            // There is no local text state. Each keystroke is written straight into settings for
            // the chosen provider, and the field shows it once settings emit the new value.
            OutlinedTextField(
                value = syncUsername,
                onValueChange = { name ->
                    if (selectedProvider == "MyAnimeList") settingsManager.updateMalUsername(name)
                    else settingsManager.updateAnilistUsername(name)
                },
                label = { Text("$selectedProvider username") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // FlowRow moves the status chips onto a new line when they run out of width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = syncWatching, onClick = { syncWatching = !syncWatching }, label = { Text("Watching") })
                FilterChip(selected = syncCompleted, onClick = { syncCompleted = !syncCompleted }, label = { Text("Completed") })
                FilterChip(selected = syncOnHold, onClick = { syncOnHold = !syncOnHold }, label = { Text("On Hold") })
                FilterChip(selected = syncDropped, onClick = { syncDropped = !syncDropped }, label = { Text("Dropped") })
                FilterChip(selected = syncPlanToWatch, onClick = { syncPlanToWatch = !syncPlanToWatch }, label = { Text("Plan to Watch") })
            }
            // This only sets the local flag. It takes effect when it is passed to the import on
            // the next tap.
            ProfileSwitchRow("Erase existing watchlist", eraseExisting) { eraseExisting = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled while isSyncing is true. isSyncing is set before the
                // coroutine starts and is cleared only through onIsSyncingChange, so a second tap
                // cannot start a parallel import.
                Button(enabled = !isSyncing, onClick = {
                    // A blank name never reaches the network.
                    if (syncUsername.isBlank()) {
                        // The prompt goes both to the inline result line and to a short toast.
                        syncResultText = "Enter your $selectedProvider username first."
                        Toast.makeText(context, syncResultText, Toast.LENGTH_SHORT).show()
                        // Returning here leaves isSyncing false, so the button stays enabled and
                        // no spinner appears.
                        return@Button
                    }
                    isSyncing = true
                    scope.launch {
                        // The status flags and the erase choice are passed as they stand when the
                        // coroutine runs. Progress and outcome come back through the two callbacks
                        // rather than a return value.
                        runMalSyncImport(
                            repository, syncUsername, selectedProvider, context,
                            syncWatching, syncCompleted, syncOnHold, syncDropped, syncPlanToWatch, eraseExisting,
                            onIsSyncingChange = { isSyncing = it },
                            onSyncResultTextChange = { syncResultText = it }
                        )
                    }
                }) { Text("Import from $selectedProvider") }
                // The spinner is shown exactly while isSyncing is true.
                if (isSyncing) CircularProgressIndicator(modifier = Modifier.padding(start = 12.dp).size(24.dp))
            }
            // The line stays empty until the first attempt. After that it keeps the last message
            // until the next attempt replaces it.
            if (syncResultText.isNotEmpty()) Text(syncResultText, color = LocalThemeAccent.current, fontSize = 13.sp)
            // copy changes only autoSyncOnOpen and keeps every other setting as it was.
            ProfileSwitchRow("Sync automatically when the app opens", settings.autoSyncOnOpen) { v ->
                settingsManager.update { it.copy(autoSyncOnOpen = v) }
            }
        }

        ProfileSection("BACKUP") {
            // This single status line is shared by the backup, file import and legacy merge
            // actions, so it shows whichever of them wrote last.
            if (backupStatusMsg.value.isNotEmpty()) Text(backupStatusMsg.value, color = LocalThemeAccent.current, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    scope.launch { backupWatchlist(repository, context, clipboardManager, backupStatusMsg) }
                }) { Text("Back up watchlist") }
                // Copying gets no status holder, only the clipboard and the context.
                OutlinedButton(onClick = {
                    scope.launch { copyWatchlistJson(repository, clipboardManager, context) }
                }) { Text("Copy watchlist JSON") }
                listOf("MERGE" to "Import file (Merge)", "REPLACE" to "Import file (Replace)").forEach { (mode, label) ->
                    OutlinedButton(onClick = {
                        pendingFileImportMode.value = mode
                        jsonFileImportLauncher.launch(arrayOf("application/json", "*/*"))
                    }) { Text(label) }
                }
            }
            Text("Paste JSON from an older backup to merge it into your library.", color = TextSecondary, fontSize = 12.sp)
            // maxLines caps the visible height at four lines; the text itself can be longer.
            OutlinedTextField(
                value = legacyJsonInput.value,
                onValueChange = { legacyJsonInput.value = it },
                label = { Text("Legacy JSON") },
                maxLines = 4,
                modifier = Modifier.fillMaxWidth()
            )
            // The holder is passed rather than its current text, along with the status holder for
            // the result.
            OutlinedButton(onClick = {
                scope.launch { importLegacyJson(repository, context, legacyJsonInput, backupStatusMsg) }
            }) { Text("Merge legacy JSON") }
        }
        // Bottom padding, so the last button can scroll clear of the screen edge.
        Spacer(Modifier.height(24.dp))
    }
}
