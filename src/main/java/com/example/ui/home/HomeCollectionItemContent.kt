/*
 * Draws one grid cell as an anime card from the item at the given index. That item must be an
 * Anime, or the cast throws. Whether a rank appears depends on the shared sort and filter state,
 * read during composition.
 */
package com.example.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.data.model.Anime
import com.example.ui.components.AnimeCard

internal class HomeCollectionItemContent(
    private val items: List<Any?>,
    private val showRank: Boolean,
    private val onAnimeClick: (String) -> Unit,
    private val onAnimeLongClick: (Anime) -> Unit,
    private val titlePreference: String,
    private val sortOption: MutableState<String>,
    private val filterQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val anime = items[index] as Anime
        // The rank is the 1-based position, so index 0 shows 1. It appears only with ranking on,
        // sort "Default" and a blank filter; any other sort or query hides it.
        val rank = if (showRank && sortOption.value == "Default" && filterQuery.value.isBlank()) {
            index + 1
        } else {
            null
        }
        // Both actions are remembered per handler and anime, so recomposition reuses the same
        // callback objects.
        AnimeCard(
            anime = anime,
            onClick = remember(onAnimeClick, anime) { AnimeClickAction(onAnimeClick, anime) },
            onLongClick = remember(onAnimeLongClick, anime) { AnimeLongClickAction(onAnimeLongClick, anime) },
            modifier = Modifier.fillMaxWidth(),
            rank = rank,
            titlePreference = titlePreference
        )
    }
}
