package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon of a navigation entry, given either as drawable resources or as [ImageVector]s.
 */
sealed class NavIcon {
    /** Drawable resource ids for the selected and unselected state. */
    data class DrawableRes(
        val selectedRes: Int,
        val unselectedRes: Int,
    ) : NavIcon()

    /** Compose vector icons for the selected and unselected state. */
    data class Vector(
        val selected: ImageVector,
        val unselected: ImageVector,
    ) : NavIcon()
}
