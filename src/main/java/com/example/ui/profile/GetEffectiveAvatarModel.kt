/*
 * Picks what Coil should draw as the user's avatar: the copied gallery image when its file still
 * exists, otherwise the preset URL, otherwise nothing (callers then show the default icon).
 */
package com.example.ui.profile

import java.io.File

fun getEffectiveAvatarModel(avatarPath: String?, avatarUrl: String): Any? {
    // A stored path whose file was deleted falls through to the URL.
    val file = avatarPath?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf(File::exists)
    return file ?: avatarUrl.ifBlank { null }
}
