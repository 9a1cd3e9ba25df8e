/*
 * Writes a JSON string as UTF-8 bytes to a content URI and reports success as a Boolean.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri

internal fun writeJsonToUri(context: Context, uri: Uri, json: String): Boolean {
    // Any exception while opening or writing turns into false.
    return runCatching {
        (context.contentResolver.openOutputStream(uri) ?: return false).use { stream ->
            stream.write(json.toByteArray(Charsets.UTF_8))
        }
        true
    }.getOrElse { false }
}
