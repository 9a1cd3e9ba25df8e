/*
 * Defines the fixed ARGB palette for a dark theme: background and surface shades, a green primary
 * set, three text tones and accent badge colors.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark backgrounds and surfaces
val DarkBackground = Color(0xFF101218)
val DarkSurface = Color(0xFF1E222B)
val DarkSurfaceVariant = Color(0xFF2A2F3B)
val DarkSurfaceHighlight = Color(0xFF353B4A)
val DarkBorder = Color(0xFF2E3442)

// Anime green primary colors
val AnimeGreen = Color(0xFF06C149)
val AnimeGreenHover = Color(0xFF00D26A)
val AnimeGreenDark = Color(0xFF004D27)
/**
 * The 0x33 alpha byte makes this a translucent copy of AnimeGreen's RGB.
 */
val AnimeGreenGlow = Color(0x3306C149)

// Text colors
val TextPrimary = Color(0xFFF8FAFC)
val TextSecondary = Color(0xFF94A3B8)
val TextTertiary = Color(0xFF64748B)

// Accent badges and highlights
val AccentCyan = Color(0xFF00E5FF)
val AccentYellow = Color(0xFFFFB300)
val AccentRed = Color(0xFFFF3366)
val BadgeBg = Color(0xFF2A2F3B)
