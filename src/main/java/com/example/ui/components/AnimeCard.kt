/*
 * Draws a pressable anime poster card: a cropped cover image with optional badge overlays, and the
 * title underneath. Haptics, accent colour, app settings and the reduced-motion flag come from
 * composition locals. One remembered interaction source supplies the pressed state, and that state
 * drives the shrink animation, the shadow depth and the border colour together. Settings flags
 * decide which badges appear. Taps and long presses go to the caller's callbacks, and a long press
 * always gives haptic feedback first.
 */
package com.example.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.model.Anime
import com.example.ui.theme.AccentYellow
import com.example.ui.theme.LocalAppSettings
import com.example.ui.theme.LocalReducedMotion
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.textPrimary

/**
 * cardWidth is in dp, and when it is null the card fills the available width. titlePreference
 * defaults to the value in LocalAppSettings at the call site, and the same string selects the
 * image description and the visible title. rank is shown with a leading hash sign, so 3 renders as
 * "#3".
 */
@Composable
fun AnimeCard(
    anime: Anime,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    cardWidth: Float? = null,
    rank: Int? = null, // optional rank badge (1, 2, 3 ...)
    titlePreference: String = LocalAppSettings.current.titleLanguagePreference
) {
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current
    val themeAccent = LocalThemeAccent.current
    val appSettings = LocalAppSettings.current
    val reducedMotion = LocalReducedMotion.current
    // The interaction source is remembered so pressed state survives recomposition, and it is
    // passed to combinedClickable so isPressed reflects only touches on this card.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The setting is clamped before use, so a stored 40 gives 28dp corners and a stored 2 gives
    // 4dp.
    val cornerDp = appSettings.cardCornerRadiusDp.coerceIn(4, 28).dp
    val cornerShape = RoundedCornerShape(cornerDp)

    // With reduced motion the target stays at 1f, so a press never shrinks the card. Otherwise it
    // springs to 0.94 and bounces back on release.
    val pressedScale by animateFloatAsState(
        targetValue = if (isPressed && !reducedMotion) 0.94f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "card_scale"
    )

    // A caller's modifier is applied first. The scale only changes how the card is drawn, not the
    // space it occupies, so neighbouring items do not move while it is pressed.
    val shaped = modifier
        .then(if (cardWidth != null) Modifier.width(cardWidth.dp) else Modifier.fillMaxWidth())
        .scale(pressedScale)

    Column(
        modifier = shaped
            .combinedClickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = themeAccent),
                onClick = onClick,
                onLongClick = remember(haptic, onLongClick) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLongClick?.invoke()
                    }
                }
            )
            .testTag("anime_card_${anime.id}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Poster
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7f)
                .shadow(
                    elevation = if (isPressed) 8.dp else 2.dp,
                    shape = cornerShape,
                    ambientColor = themeAccent.copy(alpha = 0.25f),
                    spotColor = themeAccent.copy(alpha = 0.2f)
                )
                .clip(cornerShape)
                .background(MaterialTheme.colorScheme.surface)
                .border(
                    width = 0.5.dp,
                    color = if (isPressed) themeAccent.copy(alpha = 0.6f) else Color(0x1FFFFFFF),
                    shape = cornerShape
                )
        ) {
            // Crop scaling fills the 0.7 aspect-ratio box, trimming edges rather than letterboxing
            // covers of other proportions.
            AsyncImage(
                model = anime.coverImage,
                contentDescription = anime.displayTitle(titlePreference),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Top overlay row: Rank + Quality
            if (rank != null || appSettings.showQualityBadgesOnCards) {
                // This row exists only if at least one of its badges could show, so a card with no
                // rank and quality badges turned off adds no empty row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Rank badge
                    if (rank != null) {
                        // A rank takes the left slot, which pushes out the age-rating badge even
                        // when quality badges are enabled.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(themeAccent)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                "#$rank",
                                color = MaterialTheme.colorScheme.background,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    } else if (appSettings.showQualityBadgesOnCards) {
                        // The age rating rides on the quality-badge setting and appears only for
                        // cards without a rank.
                        AgeRatingBadge(anime.ageRating)
                    }
                    // The weighted spacer takes all leftover width, keeping the quality badge at
                    // the right edge whether or not the left slot is filled.
                    Spacer(Modifier.weight(1f))
                    if (appSettings.showQualityBadgesOnCards) {
                        QualityBadge(anime.quality)
                    }
                }
            }

            // Bottom gradient + rating + episode pill
            if (appSettings.showRatingBadgesOnCards || appSettings.showEpisodeBadgesOnCards) {
                // The gradient is declared before the badge row, so it is drawn underneath it. It
                // darkens the bottom 56dp of the poster so the light badges stay readable on
                // bright covers.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, Color(0xE60B0E14))
                            )
                        )
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Rating and episode badges toggle independently, and the spacer between them
                    // keeps the episode pill on the right even when the rating is hidden.
                    if (appSettings.showRatingBadgesOnCards) {
                        RatingStars(anime.rating)
                    }
                    Spacer(Modifier.weight(1f))
                    if (appSettings.showEpisodeBadgesOnCards) {
                        // Any count of zero or below shows the TBA placeholder instead of a
                        // numeric pill.
                        if (anime.availableEpisodes > 0) {
                            EpisodeCountPill(anime.availableEpisodes)
                        } else {
                            // Placeholder pill when no episodes yet
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0x66000000))
                                    .border(0.5.dp, Color(0x33FFFFFF), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("TBA", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }

        // The gap separates the poster's shadow from the title text.
        Spacer(Modifier.height(7.dp))
        // Two lines at 16sp line height cap the title at roughly 32sp of height, so cards in a row
        // stay close in size and longer titles end in an ellipsis.
        Text(
            text = anime.displayTitle(titlePreference),
            color = textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 16.sp
        )
    }
}

/** The small translucent pill every poster badge is drawn in, styled like the "TBA" placeholder. */
@Composable
private fun BadgePill(text: String, color: Color = Color.White) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0x66000000))
            .border(0.5.dp, Color(0x33FFFFFF), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun AgeRatingBadge(ageRating: String) = BadgePill(ageRating)

@Composable
fun QualityBadge(quality: String) = BadgePill(quality)

/** The rating with one decimal after a star, in the accent yellow. */
@Composable
fun RatingStars(rating: Double) = BadgePill("★ ${"%.1f".format(rating)}", AccentYellow)

@Composable
fun EpisodeCountPill(count: Int) = BadgePill("$count EP")
