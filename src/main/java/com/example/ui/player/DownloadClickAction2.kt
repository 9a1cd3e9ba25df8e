/*
 * When invoked, passes the captured Episode itself, not its number, to onDownloadClick.
 */
package com.example.ui.player

import com.example.data.model.Episode

internal class DownloadClickAction2(
    private val onDownloadClick: (Episode) -> Unit,
    private val ep: Episode
) : () -> Unit {
    override fun invoke() {
        onDownloadClick(ep)
    }
}
