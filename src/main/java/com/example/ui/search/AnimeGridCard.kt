/*
 * One cell of the search results grid: the shared poster card filling the cell's width, with the
 * title in the language the settings choose.
 */
package com.example.ui.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.data.model.Anime
import com.example.ui.components.AnimeCard

/**
 * A tap opens the title and a long press opens the quick actions; both go to the caller.
 */
@Composable
fun AnimeGridCard(
    anime: Anime,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    AnimeCard(anime = anime, onClick = onClick, onLongClick = onLongClick, modifier = modifier)
}
