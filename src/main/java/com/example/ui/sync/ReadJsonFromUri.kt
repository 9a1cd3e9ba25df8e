/*
 * Reads a content URI's full text, returning null when no stream opens or any error is thrown.
 */
package com.example.ui.sync

import android.content.Context
import android.net.Uri

suspend fun readJsonFromUri(context: Context, uri: Uri): String? {
    return try {
        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader -> reader.readText() }
    } catch (e: Throwable) {
        null
    }
}
