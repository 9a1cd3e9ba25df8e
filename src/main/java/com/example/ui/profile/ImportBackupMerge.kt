/*
 * Sends the pasted backup text to the repository in MERGE mode. The message the repository returns
 * is shown both in the status state and in a long toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

/**
 * ImportBackupMerge — helper for importing pasted backup JSON in MERGE mode.
 */
suspend fun importBackupMerge(
    repository: AnimeRepository,
    context: Context,
    importJsonText: MutableState<String>,
    backupStatusMessage: MutableState<String>
) {
    // Blank or whitespace-only input does nothing at all: no import, no status change and no
    // toast.
    if (importJsonText.value.isNotBlank()) {
        val resultMessage = repository.importBackupJson(importJsonText.value, "MERGE")
        backupStatusMessage.value = resultMessage
        Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show()
    }
}
