/*
 * Tells the user about a download failure with a long-duration Toast.
 */
package com.example.data.download

import android.widget.Toast

internal fun AnimeDownloadManager.fail(reason: String) {
        Toast.makeText(context, "Download failed: $reason", Toast.LENGTH_LONG).show()
    }
