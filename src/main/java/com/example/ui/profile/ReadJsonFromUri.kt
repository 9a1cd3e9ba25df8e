/*
 * Reads all text from a content URI, returning null when the stream cannot be opened or reading
 * throws.
 */
package com.example.ui.profile

import android.content.Context
import android.net.Uri

internal fun readJsonFromUri(context: Context, uri: Uri): String? {
    return runCatching {
        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
    }.getOrNull()
}
