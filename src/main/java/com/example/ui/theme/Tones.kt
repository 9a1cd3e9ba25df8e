/*
 * Lower-case names for the text, border and accent tones of Color.kt, as the screens import them. They sit
 * in their own file because on the JVM their getters would clash with the capitalised ones in ColorKt.
 */
package com.example.ui.theme

val textPrimary = TextPrimary
val textSecondary = TextSecondary
val darkBorder = DarkBorder
val accentRed = AccentRed
val accentYellow = AccentYellow
