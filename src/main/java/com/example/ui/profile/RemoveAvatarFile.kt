/*
 * Deletes the old avatar file when a path is given and exists.
 */
package com.example.ui.profile

import java.io.File

internal suspend fun removeAvatarFile(previous: String?) {
    previous?.let { old ->
        File(old).takeIf(File::exists)?.delete()
    }
}
