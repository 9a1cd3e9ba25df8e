/*
 * Reads backup JSON from a chosen URI off the main thread, then passes it with the current import
 * mode to the repository and shows the message the repository returns.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackupFromUri(repository: AnimeRepository, context: Context, uri: Uri, importModeState: MutableState<String>, backupStatusMessage: MutableState<String>) {
    val jsonContent = withContext(Dispatchers.IO) {
        readJsonFromUri(context, uri)
    }

    // Unreadable or whitespace-only content returns early, before the repository is called.
    if (jsonContent.isNullOrBlank()) {
        backupStatusMessage.value = "Failed to read selected JSON file."
        Toast.makeText(context, "Could not read selected JSON file", Toast.LENGTH_SHORT).show()
        return
    }

    // The mode is read here, after the file read has finished.
    val mode = importModeState.value

    val res = repository.importBackupJson(jsonContent, mode)
    backupStatusMessage.value = res
    Toast.makeText(context, res, Toast.LENGTH_LONG).show()
}
