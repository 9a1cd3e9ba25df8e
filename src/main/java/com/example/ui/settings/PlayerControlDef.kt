package com.example.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A player control entry: its id, display name, icon and description.
 */
internal data class PlayerControlDef(
    val id: String,
    val name: String,
    val icon: ImageVector,
    val description: String
)
