/*
 * Resets all application data through the repository at once, with no confirmation step, then
 * shows a short toast.
 */
package com.example.ui.profile

import android.content.Context
import android.widget.Toast
import com.example.data.repository.AnimeRepository

/**
 * ResetAllDataFromMenu — helper to reset all application data without a confirmation dialog.
 */
suspend fun resetAllDataFromMenu(
    repository: AnimeRepository,
    context: Context
) {
    repository.resetAllData()
    // Shown only after the reset call has returned.
    Toast.makeText(context, "All application data reset", Toast.LENGTH_SHORT).show()
}
