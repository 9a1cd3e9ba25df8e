/*
 * Keeps three fixed composable lambdas for the schedule screen: a refresh icon, a search icon and
 * a spacer. Each is stored once in an object property, so every use shares one lambda instance.
 */
package com.example.ui.schedule

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TextSecondary

object ComposableSingletonsScheduleScreenKt {
  /**
   * Draws a 22 dp refresh icon tinted with the theme's secondary text colour.
   */
  internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh schedule", Modifier.size(22.dp), TextSecondary)
  }

  /**
   * Draws a 24 dp white search icon.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, "Search", Modifier.size(24.dp), Color.White)
  }

  /**
   * The LazyItemScope receiver means it runs as lazy-list item content, adding 20 dp of vertical
   * space.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(20.dp))
  }
}
