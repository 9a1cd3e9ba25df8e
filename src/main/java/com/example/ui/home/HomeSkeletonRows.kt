/*
 * The three placeholder rows HomeSkeletonScreen stacks under its banner, each a shimmering header
 * bar over blocks shaped like the cards that replace them: wide 16:9 Continue Watching cards, a row
 * of posters, and a poster grid of two columns.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.components.shimmerEffect

/** A header bar of the given width, as the section titles stand above their rows. */
@Composable
private fun SkeletonHeader(width: Dp) {
    Box(
        Modifier
            .padding(start = 16.dp, top = 20.dp, bottom = 12.dp)
            .width(width)
            .height(20.dp)
            .clip(RoundedCornerShape(6.dp))
            .shimmerEffect()
    )
}

/** Two wide cards with a title line under each. */
@Composable
fun ContinueWatchingSkeletonRow() {
    Column {
        SkeletonHeader(160.dp)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            repeat(2) {
                Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(12.dp))
                            .shimmerEffect()
                    )
                    Box(
                        Modifier
                            .width(140.dp)
                            .height(12.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .shimmerEffect()
                    )
                }
            }
        }
    }
}

/** Three posters at the 0.7 ratio AnimeCard uses. */
@Composable
fun TopRatedSkeletonRow() {
    Column {
        SkeletonHeader(200.dp)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            repeat(3) {
                Box(
                    Modifier
                        .width(120.dp)
                        .aspectRatio(0.7f)
                        .clip(RoundedCornerShape(12.dp))
                        .shimmerEffect()
                )
            }
        }
    }
}

/** Two rows of two posters, filling the width. */
@Composable
fun GridSkeletonRow() {
    Column {
        SkeletonHeader(180.dp)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            repeat(2) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    repeat(2) {
                        Box(
                            Modifier
                                .weight(1f)
                                .aspectRatio(0.7f)
                                .clip(RoundedCornerShape(12.dp))
                                .shimmerEffect()
                        )
                    }
                }
            }
        }
    }
}
