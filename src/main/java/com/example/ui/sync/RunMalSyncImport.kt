/*
 * Fetches a user's list from MyAnimeList or AniList and filters it by the checked status boxes.
 * The rest goes to the repository, the outcome goes to the callback and a toast, and the syncing
 * flag is cleared last.
 */
package com.example.ui.sync

import android.content.Context
import android.widget.Toast
import com.example.data.repository.AnimeRepository

suspend fun runMalSyncImport(
    repository: AnimeRepository,
    syncUsername: String,
    selectedProvider: String,
    context: Context,
    syncWatching: Boolean,
    syncCompleted: Boolean,
    syncOnHold: Boolean,
    syncDropped: Boolean,
    syncPlanToWatch: Boolean,
    eraseExisting: Boolean,
    onIsSyncingChange: (Boolean) -> Unit,
    onSyncResultTextChange: (String) -> Unit
) {
    // Any provider name other than exactly "MyAnimeList" goes to AniList.
    val result = if (selectedProvider == "MyAnimeList") {
        repository.malSyncService.importFromMyAnimeList(syncUsername)
    } else {
        repository.malSyncService.importFromAniList(syncUsername)
    }
    
    if (result.isSuccess) {
        // A success holding null counts as an empty list, so nothing is imported.
        val rawList = result.getOrNull() ?: emptyList()
        
        // For example, an ON_HOLD entry stays only when syncOnHold is true, and a status outside
        // these five always stays.
        val filteredList = rawList.filter { anime ->
            when (anime.watchStatus) {
                "WATCHING" -> syncWatching
                "COMPLETED" -> syncCompleted
                "ON_HOLD" -> syncOnHold
                "DROPPED" -> syncDropped
                "PLAN_TO_WATCH" -> syncPlanToWatch
                else -> true
            }
        }
        
        // The message reports the repository's returned count, not the filtered list size.
        val addedCount = repository.importWatchlist(filteredList, eraseExisting)
        onSyncResultTextChange("Successfully imported $addedCount anime from $selectedProvider!")
        Toast.makeText(context, "Successfully imported $addedCount anime from $selectedProvider!", Toast.LENGTH_LONG).show()
    } else {
        val error = result.exceptionOrNull()
        onSyncResultTextChange("Import error: ${error?.localizedMessage ?: "Unknown network failure"}")
        Toast.makeText(context, "Import error: ${error?.localizedMessage ?: "Unknown network failure"}", Toast.LENGTH_LONG).show()
    }
    
    onIsSyncingChange(false)
}
