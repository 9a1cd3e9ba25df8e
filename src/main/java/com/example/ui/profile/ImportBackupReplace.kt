/*
 * Follows the same flow as the merge helper but passes REPLACE mode. The repository's returned
 * text becomes both the status message and the toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

/**
 * ImportBackupReplace — helper for importing pasted backup JSON in REPLACE mode.
 */
suspend fun importBackupReplace(
    repository: AnimeRepository,
    context: Context,
    importJsonText: MutableState<String>,
    backupStatusMessage: MutableState<String>
) {
    // The text in importJsonText is not cleared after import, so calling this again sends the same
    // text again.
    if (importJsonText.value.isNotBlank()) {
        val resultMessage = repository.importBackupJson(importJsonText.value, "REPLACE")
        backupStatusMessage.value = resultMessage
        Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show()
    }
}
