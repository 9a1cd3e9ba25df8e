/*
 * Tells whether a download started, with an optional error message.
 */
package com.example.data.repository

    data class DownloadStart(val started: Boolean, val error: String? = null)
