/*
 * A no-argument callback that hands the whole captured episode to onDownloadClick when invoked.
 */
package com.example.ui.player

import com.example.data.model.Episode

internal class DownloadClickAction(
    private val onDownloadClick: (Episode) -> Unit,
    private val ep: Episode
) : () -> Unit {
    override fun invoke() {
        onDownloadClick(ep)
    }
}
