/*
 * Draws a placeholder home screen made of shimmering blocks, all inside one LazyColumn: a tall
 * banner item followed by three row skeletons. The banner is a Box whose children are stacked in
 * the order they are declared. A full-size shimmer is at the bottom, a darkening gradient goes
 * over it, and a top bar and a bottom-aligned info block are drawn on top. Each placeholder calls
 * shimmerEffect itself, usually after clip, so the effect takes that box's shape. The rows below
 * are supplied by ContinueWatchingSkeletonRow, TopRatedSkeletonRow and GridSkeletonRow.
 */
package com.example.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.components.shimmerEffect

@Composable
fun HomeSkeletonScreen(modifier: Modifier = Modifier) {
    // Read once, so the list background and the gradient's last stop are the same color and the
    // banner blends into the page beneath it.
    val bg = MaterialTheme.colorScheme.background
    // The 90dp bottom padding is inside the scrollable content, so it adds space after the last
    // row rather than shrinking the viewport.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(bg),
        contentPadding = PaddingValues(bottom = 90.dp)
    ) {
        // The whole banner is one 440dp item, so it scrolls away as a single unit.
        item {
            Box(Modifier
                .fillMaxWidth()
                .height(440.dp)) {
                // This full-size shimmer is the base layer that the next layers cover.
                Box(Modifier
                    .fillMaxSize()
                    .shimmerEffect())
                // The three stops are spread evenly, going from translucent black at the top to
                // clear at mid-height and to bg at the bottom.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0x99000000),
                                    Color.Transparent,
                                    bg
                                )
                            )
                        )
                )
                // statusBarsPadding keeps the bar below the status bar inset, and SpaceBetween
                // pushes the first placeholder to the left and the icon group to the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .width(120.dp)
                            .height(28.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .shimmerEffect()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // With three 36dp circles and two 8dp gaps, the group is 3×36 + 2×8 =
                        // 124dp wide.
                        repeat(3) {
                            Box(
                                Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .shimmerEffect()
                            )
                        }
                    }
                }
                // The align call works only because this Column is a direct child of the Box, and
                // it pins the block to the banner's faded bottom edge.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(
                        Modifier
                            .width(180.dp)
                            .height(26.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .shimmerEffect()
                    )
                    // At 18dp tall, the 10dp corners reach past half the height, so these chips
                    // render as fully rounded pills.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(
                            Modifier
                                .width(70.dp)
                                .height(18.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .shimmerEffect()
                        )
                        Box(
                            Modifier
                                .width(90.dp)
                                .height(18.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .shimmerEffect()
                        )
                    }
                    // The 4dp top padding adds to the Column's 8dp spacing, which gives a 12dp gap
                    // above the buttons.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.padding(top = 4.dp)
                    ) {
                        Box(
                            Modifier
                                .width(120.dp)
                                .height(38.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .shimmerEffect()
                        )
                        Box(
                            Modifier
                                .width(100.dp)
                                .height(38.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .shimmerEffect()
                        )
                    }
                }
            }
        }
        // Each row is its own lazy item, so it is composed only when it scrolls into view.
        item { ContinueWatchingSkeletonRow() }
        item { TopRatedSkeletonRow() }
        item { GridSkeletonRow() }
    }
}
