/*
 * Gathers reviews for one anime from Jikan, when a usable MAL id can be found, and from AniList,
 * then merges both lists on the IO dispatcher and drops repeated ids.
 */
package com.example.data.network

import com.example.data.model.MalReview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MAL yorumlarını getirir.
 *
 * Strateji:
 * 1. Geçerli bir MAL id'si varsa ([malId] ya da `mal_` önekli [animeId]) Jikan yorumları çekilir.
 * 2. AniList yorumları her durumda çekilir.
 * 3. İki liste birleştirilir ve tekrar eden id'ler atılır.
 */
internal suspend fun AniListService.getMalReviews(
    malId: String,
    animeId: String
): List<MalReview> = withContext(Dispatchers.IO) {
    // A blank or "0" malId falls back to the text after "mal_" in animeId. For example, malId "0"
    // with animeId "mal_5114" resolves to "5114", while animeId "21" resolves to null.
    val resolvedMalId = malId.trim().takeIf { it.isNotEmpty() && it != "0" }
        ?: if (animeId.startsWith("mal_")) animeId.removePrefix("mal_").trim().takeIf { it.isNotEmpty() && it != "0" } else null

    val fromJikan = if (resolvedMalId != null) {
        fetchJikanReviews(resolvedMalId)
    } else {
        emptyList()
    }
    // AniList is queried every time, and receives the resolved id, even when Jikan already
    // returned reviews.
    val fromAniList = fetchAniListReviewsFallback(animeId, resolvedMalId)

    // Jikan + AniList birleşik dön — duplicate id'leri at.
    val combined = (fromJikan + fromAniList).distinctBy { it.id }
    if (combined.isEmpty()) {
        fromAniList
    } else {
        combined
    }
}
