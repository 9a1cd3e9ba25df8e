/*
 * Builds a GraphQL query for the twenty most popular anime in one genre and passes it to
 * executeGraphqlQuery, whose result is returned unchanged.
 */
package com.example.data.network

import com.example.data.model.Anime
import org.json.JSONObject

internal suspend fun AniListService.getAnimeByGenre(genre: String): List<Anime> {
    val isExplicit18Plus = genre.equals("18+", ignoreCase = true)
    val isHentai = genre.equals("Hentai", ignoreCase = true)
    val query = """
            query (${'$'}genre: String, ${'$'}isAdult: Boolean) {
              Page(page: 1, perPage: 20) {
                media(type: ANIME, genre: ${'$'}genre, isAdult: ${'$'}isAdult, sort: POPULARITY_DESC) {
                  $mediaFields
                }
              }
            }
    """.trimIndent()
    val jsonBody = JSONObject().apply {
        put("query", query)
        put("variables", JSONObject().apply {
            // "18+" is not a real genre: it only asks for adult titles of any genre
            if (!isExplicit18Plus) put("genre", genre)
            // isAdult is true only for "18+" or "Hentai" in any case, so "Action" excludes adult
            // titles while "hentai" asks for adult ones only.
            put("isAdult", isExplicit18Plus || isHentai)
        })
    }
    return executeGraphqlQuery(jsonBody)
}
