/*
 * Draws an app-wide bottom navigation bar as a rounded, shadowed pill holding five destination
 * items, with its look set by the theme and settings composition locals. Spacing, height and
 * corner radius are chosen once from the configured bar style. Each item's selected state comes
 * from comparing its route with the current route, and that state drives an animated tint, a
 * bouncy scale, a filled or outlined icon and an indicator bar. Taps only report the tapped route
 * through the callback, so the caller owns navigation and must pass back the new route for the
 * selection to move.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.ui.navigation.Screen
import com.example.ui.theme.LocalAppSettings
import com.example.ui.theme.LocalReducedMotion
import com.example.ui.theme.LocalThemeAccent
import com.example.ui.theme.TextSecondary

/**
 * Stateless about selection: an item is selected only when currentRoute equals its route exactly,
 * so a route matching none of the five leaves every item unselected. avatarModel is handed
 * unchanged to Coil's AsyncImage and only affects the Profile item.
 */
@Composable
fun BottomNavBar(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    avatarModel: Any? = null,
    modifier: Modifier = Modifier
) {
    // Reading these composition locals makes the bar recompose whenever the accent, settings or
    // reduced-motion flag provided above it changes.
    val accent = LocalThemeAccent.current
    val settings = LocalAppSettings.current
    val isAmoled = settings.amoledMode
    val reducedMotion = LocalReducedMotion.current
    val navBarStyle = settings.navBarStyle

    // The style string is matched ignoring case, so "floating" and "FLOATING" both count; any
    // other value leaves both flags false and gets the default sizes.
    val isCompact = navBarStyle.equals("Compact", ignoreCase = true)
    val isFloating = navBarStyle.equals("Floating", ignoreCase = true)

    // Default and Compact share the same horizontal margin; only Floating widens it, for example
    // 24dp a side instead of 16dp.
    val horizontalPad = if (isFloating) 24.dp else 16.dp
    val verticalPad = if (isFloating) 10.dp else if (isCompact) 6.dp else 8.dp
    // Compact trims the pill from 64dp to 52dp, which is why Compact also drops the text labels
    // further down.
    val barHeight = if (isCompact) 52.dp else 64.dp
    val cornerRadius = if (isFloating) 32.dp else if (isCompact) 20.dp else 24.dp

    // Picks one of two fixed ARGB colours depending on AMOLED mode; both values carry their own
    // alpha, so content behind the bar can show faintly.
    val navBackground = Color(if (isAmoled) 0xF2050507 else 0xEE121622)

    val items = listOf(
        NavItem(Screen.Home.route, "Home", NavIcon.Vector(Icons.Filled.Home, Icons.Outlined.Home)),
        NavItem(Screen.Schedule.route, "Schedule", NavIcon.Vector(Icons.Filled.DateRange, Icons.Outlined.DateRange)),
        NavItem(Screen.MyList.route, "My List", NavIcon.Vector(Icons.Filled.Bookmark, Icons.Outlined.BookmarkBorder)),
        NavItem(Screen.Download.route, "Download", NavIcon.DrawableRes(R.drawable.ic_nav_download_filled, R.drawable.ic_nav_download_outline)),
        NavItem(Screen.Profile.route, "Profile", NavIcon.Vector(Icons.Filled.Person, Icons.Outlined.PersonOutline))
    )

    // System navigation-bar insets are applied before the style margins, so the pill always sits
    // above the gesture or button area and then gets its extra margin.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = horizontalPad, vertical = verticalPad),
        contentAlignment = Alignment.Center
    ) {
        // Main Pill
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
                .shadow(
                    elevation = if (isFloating) 16.dp else 12.dp,
                    shape = RoundedCornerShape(cornerRadius),
                    spotColor = accent.copy(alpha = 0.35f),
                    ambientColor = accent.copy(alpha = 0.25f)
                )
                .clip(RoundedCornerShape(cornerRadius))
                .background(navBackground)
                .border(
                    width = 0.5.dp,
                    color = if (isAmoled) Color(0x26FFFFFF) else Color(0x33FFFFFF),
                    shape = RoundedCornerShape(cornerRadius)
                )
        ) {
            // Every child column below takes weight(1f), so the five items split the width inside
            // the 8dp side padding equally.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The animation states below are keyed by call position inside this loop, so the
                // list order must stay fixed across recompositions or an item would pick up
                // another item's animation state.
                items.forEach { item ->
                    val selected = currentRoute == item.route

                    // With reduced motion the tween lasts 0 ms, so the tint snaps straight to the
                    // accent or secondary colour. The same tint also colours the text label.
                    val iconTint by animateColorAsState(
                        targetValue = if (selected) accent else TextSecondary,
                        animationSpec = tween(durationMillis = if (reducedMotion) 0 else 200),
                        label = "nav_color_${item.label}"
                    )
                    // Under reduced motion the target stays 1f even when selected, so the spring
                    // has nothing to animate; otherwise the selected icon grows to 1.15 times its
                    // size with a slight overshoot.
                    val iconScale by animateFloatAsState(
                        targetValue = if (selected && !reducedMotion) 1.15f else 1f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessMedium
                        ),
                        label = "nav_scale_${item.label}"
                    )

                    // One interaction source is remembered per item position and passed with a
                    // null indication, so taps show no ripple or highlight.
                    val interactionSource = remember { MutableInteractionSource() }

                    // The test tag is the lowercased label with spaces replaced by underscores,
                    // for example "My List" becomes "nav_item_my_list".
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(interactionSource = interactionSource, indication = null) {
                                // Fires even when the item is already selected; any filtering of
                                // repeat taps is left to the caller.
                                onNavigate(item.route)
                            }
                            .padding(vertical = if (isCompact) 2.dp else 4.dp)
                            .testTag("nav_item_${item.label.lowercase().replace(" ", "_")}"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Icon container; the Profile avatar is drawn in a clipped circle
                        Box(
                            modifier = Modifier
                                .size(if (isCompact) 22.dp else 26.dp)
                                .scale(iconScale),
                            contentAlignment = Alignment.Center
                        ) {
                            // The avatar replaces the Profile icon only when a model is supplied.
                            // With a null model, Profile falls back to its vector icon like the
                            // other items, and the tint is never applied to the avatar image.
                            if (item.route == Screen.Profile.route && avatarModel != null) {
                                // The ring is drawn as a border, and then the content is padded by
                                // the same thickness before clipping, so the photo sits inside it.
                                // Selected at normal size, a 24dp circle leaves a 21dp image;
                                // unselected, the thickness is 0 and the image fills all 24dp.
                                val ringThickness = if (selected) 1.5.dp else 0.dp
                                Box(
                                    modifier = Modifier
                                        .size(if (isCompact) 20.dp else 24.dp)
                                        .border(
                                            width = ringThickness,
                                            color = if (selected) accent else Color.Transparent,
                                            shape = CircleShape
                                        )
                                        .padding(ringThickness)
                                        .clip(CircleShape)
                                ) {
                                    AsyncImage(
                                        model = avatarModel,
                                        contentDescription = item.label,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            } else {
                                // Vector and drawable-resource icons are drawn the same way; only
                                // the source differs, and each swaps to its filled variant when
                                // selected.
                                when (val navIcon = item.icon) {
                                    is NavIcon.Vector -> Icon(
                                        imageVector = if (selected) navIcon.selected else navIcon.unselected,
                                        contentDescription = item.label,
                                        modifier = Modifier.size(if (isCompact) 20.dp else 22.dp),
                                        tint = iconTint
                                    )
                                    is NavIcon.DrawableRes -> Icon(
                                        painter = painterResource(id = if (selected) navIcon.selectedRes else navIcon.unselectedRes),
                                        contentDescription = item.label,
                                        modifier = Modifier.size(if (isCompact) 20.dp else 22.dp),
                                        tint = iconTint
                                    )
                                }
                            }
                        }

                        // Labels appear only outside Compact mode, matching its shorter bar
                        // height.
                        if (!isCompact) {
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = item.label,
                                color = iconTint,
                                fontSize = 10.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        }

                        // Active indicator bar
                        Spacer(modifier = Modifier.height(2.dp))
                        // Unselected items keep a zero-width, 3dp-tall transparent box instead of
                        // skipping it, so every column has the same height and the icons do not
                        // shift vertically when the selection changes.
                        Box(
                            modifier = Modifier
                                .width(if (selected) 16.dp else 0.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(1.5.dp))
                                .background(if (selected) accent else Color.Transparent)
                        )
                    }
                }
            }
        }
    }
}

/** One destination of the bar: its route, its label and its selected/unselected icon. */
data class NavItem(
    val route: String,
    val label: String,
    val icon: NavIcon,
)
