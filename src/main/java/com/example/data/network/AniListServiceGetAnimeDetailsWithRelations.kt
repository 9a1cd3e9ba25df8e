/*
 * Loads one anime and its related media from AniList in a single GraphQL call. parseMediaItem
 * turns the Media object into an Anime. Each relation edge becomes an AnimeRelation, which
 * SeasonLabeler then gives a season label and number. A failure anywhere before the result is
 * built yields a null anime with no relations, while cancellation passes through.
 */
package com.example.data.network

import com.example.data.model.Anime
import com.example.data.model.AnimeRelation
import com.example.data.util.SeasonLabeler
import java.util.concurrent.CancellationException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AniListService.getAnimeDetailsWithRelations(animeId: String): Pair<Anime?, List<AnimeRelation>> {
    return try {
        // Ids prefixed with "mal_" are MyAnimeList ids and are looked up via idMal
        val isMalIdLookup = animeId.startsWith("mal_")
        val idStr = if (isMalIdLookup) animeId.removePrefix("mal_") else animeId
        // A non-numeric id returns a null anime and no relations without sending a request.
        val idInt = idStr.toIntOrNull() ?: return null to emptyList()

        val mediaFilterArg = if (isMalIdLookup) "idMal: \$id" else "id: \$id"
        val query = """
            query (${'$'}id: Int) {
              Media($mediaFilterArg, type: ANIME) {
                $mediaFields
                relations {
                  edges {
                    relationType
                    node {
                      id
                      title {
                        romaji
                        english
                      }
                      coverImage {
                        large
                      }
                      format
                    }
                  }
                }
              }
            }
        """.trimIndent()

        val jsonBody = JSONObject().apply {
            put("query", query)
            put("variables", JSONObject().apply {
                put("id", idInt)
            })
        }

        val request = Request.Builder()
            .url("https://graphql.anilist.co")
            .post(jsonBody.toString().toRequestBody(jsonMediaType))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()

        // use is inline, so the early returns inside it leave the whole function and still close
        // the response.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: return null to emptyList()
            val json = JSONObject(body)
            val dataObj = json.optJSONObject("data") ?: return null to emptyList()
            val mediaObj = dataObj.optJSONObject("Media") ?: return null to emptyList()
            
            // Keep the caller's "mal_" id so the anime can be matched with the request
            val parsedAnime = parseMediaItem(mediaObj)?.let { anime ->
                if (isMalIdLookup) anime.copy(id = animeId) else anime
            }
            // Relations are gathered even when parseMediaItem yields null, so the pair can hold a
            // null anime with a non-empty list.
            val relations = mutableListOf<AnimeRelation>()
            val relationsObj = mediaObj.optJSONObject("relations")
            val edgesArr = relationsObj?.optJSONArray("edges")
            
            if (edgesArr != null) {
                for (i in 0 until edgesArr.length()) {
                    // getJSONObject throws if an edge is not an object, and the catch below then
                    // discards the anime as well.
                    val edge = edgesArr.getJSONObject(i)
                    // Underscores become spaces, so "SIDE_STORY" becomes "SIDE STORY"; a missing
                    // type becomes "RELATED".
                    val relType = edge.optString("relationType", "RELATED").replace("_", " ")
                    val nodeObj = edge.optJSONObject("node") ?: continue
                    
                    // getInt throws when the node has no numeric id, which ends the whole call in
                    // the generic catch.
                    val relId = nodeObj.getInt("id").toString()
                    val titleObj = nodeObj.optJSONObject("title")
                    // English is preferred, then romaji. Empty values and the literal text "null"
                    // are skipped, and with neither title present the result is "Related Anime".
                    val relTitle = titleObj?.optString("english")?.takeIf { it.isNotEmpty() && it != "null" }
                        ?: titleObj?.optString("romaji")?.takeIf { it.isNotEmpty() && it != "null" }
                        ?: "Related Anime"
                    val relCover = nodeObj.optJSONObject("coverImage")?.optString("large", "") ?: ""
                    val relFormat = nodeObj.optString("format", "TV")
                    
                    // The last flag is true only when the relation's numeric id equals animeId
                    // exactly as passed, so it is never true for a "mal_" id.
                    relations.add(AnimeRelation(relId, relTitle, relCover, relType, relFormat, relId == animeId))
                }
            }
            // A second pass fills the season fields via copy, sending title, relation type, format
            // and "Season" to SeasonLabeler; edge order is kept.
            parsedAnime to relations.map { relation ->
                relation.copy(
                    seasonLabel = SeasonLabeler.seasonLabel(
                        relation.title,
                        relation.relationType,
                        relation.format,
                        "Season"
                    ),
                    seasonNumber = SeasonLabeler.seasonNumberFromTitle(relation.title)
                )
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown ahead of the generic catch so the coroutine can still be
        // stopped.
        throw e
    } catch (e: Exception) {
        null to emptyList()
    }
}
