/*
 * Avatar option with a name and URL; type defaults to "Image".
 */
package com.example.ui.profile

data class AvatarPreset(
    val name: String,
    val url: String,
    val type: String = "Image"
)
