/*
 * A callback that, when invoked, stores its anime in a shared Compose state, marking it as the
 * anime chosen for quick actions.
 */
package com.example.ui.mylist

import androidx.compose.runtime.MutableState
import com.example.data.model.Anime

internal class SelectQuickActionAnime(
    private val anime: Anime,
    private val selectedQuickActionAnime: MutableState<Anime?>,
) : () -> Unit {
    override fun invoke() {
        selectedQuickActionAnime.value = anime
    }
}
