/*
 * Resets all application data, closes the confirmation dialog by setting its shared visibility
 * state to false, then shows a short toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.repository.AnimeRepository

/**
 * ResetAllDataFromDialog — helper for the reset confirmation dialog.
 * Resets all application data and closes the dialog.
 */
suspend fun resetAllDataFromDialog(
    repository: AnimeRepository,
    context: Context,
    showResetConfirmationDialog: MutableState<Boolean>
) {
    repository.resetAllData()
    // Set only after resetAllData returns, so if the reset throws, the dialog stays open.
    showResetConfirmationDialog.value = false
    Toast.makeText(context, "All application data reset", Toast.LENGTH_SHORT).show()
}
