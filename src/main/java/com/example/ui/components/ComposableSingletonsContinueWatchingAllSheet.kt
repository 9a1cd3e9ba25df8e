/*
 * Holds fixed composable lambdas that the continue-watching sheet uses as building blocks: its
 * drag handle, icons for clearing everything, closing, clearing a filter, opening anime details
 * and removing an entry, and the button labels and title of the clear confirmation dialog. Each
 * value is created once at top level and takes no parameters, so callers pass the same lambda
 * instance into slots instead of building a new one on every recomposition. The icons share the
 * textSecondary tint. The two button contents have a RowScope receiver so they fit button content
 * slots.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Drag handle shown at the top of the sheet.
 */
internal val sheetDragHandle = @Composable {
    // The corner radius of 2 dp is half the 4 dp height, so the bar has fully rounded ends. Clip
    // comes before background so the fill follows that shape. The padding comes first, so it lies
    // outside the bar and adds 24 dp of transparent height around it.
    Box(
        modifier = Modifier
            .padding(vertical = 12.dp)
            .width(44.dp)
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Color.White.copy(alpha = 0.22f))
    )
}

/**
 * "Clear all" icon.
 */
internal val clearAllIcon = @Composable {
    // There is no visible text, so contentDescription is the label that screen readers announce.
    Icon(
        imageVector = Icons.Default.DeleteSweep,
        contentDescription = "Clear all",
        modifier = Modifier.size(20.dp),
        tint = textSecondary
    )
}

/**
 * Close icon of the sheet.
 */
internal val sheetCloseIcon = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = textSecondary
    )
}

/**
 * "Clear filter" icon.
 */
internal val clearFilterIcon = @Composable {
    // Uses the same Close vector as the sheet's close icon but a different label, so accessibility
    // services can tell the two actions apart. At 14 dp it is the smallest icon here.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Clear filter",
        modifier = Modifier.size(14.dp),
        tint = textSecondary
    )
}

/**
 * "Anime details" icon.
 */
internal val animeDetailsIcon = @Composable {
    Icon(
        imageVector = Icons.Default.Info,
        contentDescription = "Anime details",
        modifier = Modifier.size(18.dp),
        tint = textSecondary
    )
}

/**
 * "Remove from continue watching" icon.
 */
internal val removeFromContinueWatchingIcon = @Composable {
    // At 18 dp it matches the details icon, so the two per-entry actions look alike.
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "Remove from continue watching",
        modifier = Modifier.size(18.dp),
        tint = textSecondary
    )
}

/**
 * Content of the "Clear All" confirm button.
 */
internal val clearAllButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Clear All",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Content of the "Cancel" button.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = textSecondary, fontSize = 12.sp)
}

/**
 * Title of the clear confirmation dialog.
 */
internal val clearDialogTitle = @Composable {
    // Uses textPrimary rather than textSecondary, which sets the title apart from the Cancel
    // label.
    Text(
        "Clear Continue Watching?",
        color = textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}
