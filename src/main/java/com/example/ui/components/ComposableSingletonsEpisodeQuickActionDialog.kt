/*
 * Defines a single fixed close icon for the episode quick action dialog, created once at top level
 * so the dialog can reuse the same lambda.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.textSecondary

/**
 * Close icon of the episode quick action dialog.
 */
internal val dialogCloseIcon = @Composable {
    // At 18 dp it is smaller than the sheet's 20 dp close icon.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(18.dp),
        tint = textSecondary
    )
}
