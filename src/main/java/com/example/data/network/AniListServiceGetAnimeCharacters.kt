/*
 * Fetches up to sixteen characters of one anime from the AniList GraphQL endpoint, each paired
 * with its first Japanese voice actor, and maps them to CharacterVa. The id decides which field is
 * filtered on. The request is built and sent synchronously on client, and the response JSON is
 * then walked level by level. A missing level or any exception other than cancellation gives an
 * empty list, so callers never see a partial error.
 */
package com.example.data.network

import com.example.data.model.CharacterVa
import java.util.concurrent.CancellationException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AniListService.getAnimeCharacters(animeId: String): List<CharacterVa> {
    return try {
        // Ids prefixed with "mal_" are MyAnimeList ids and are looked up via idMal
        val isMalIdLookup = animeId.startsWith("mal_")
        val idStr = if (isMalIdLookup) animeId.removePrefix("mal_") else animeId
        // A non-numeric id such as "mal_abc" or "12x" returns an empty list before any request is
        // sent.
        val idInt = idStr.toIntOrNull() ?: return emptyList()

        // The query variable is always the Int $id; only the filtered field changes, so "mal_21"
        // queries idMal 21 and "21" queries id 21.
        val mediaFilterArg = if (isMalIdLookup) "idMal: \$id" else "id: \$id"
        val query = """
                query (${'$'}id: Int) {
                  Media($mediaFilterArg, type: ANIME) {
                    characters(page: 1, perPage: 16, sort: [ROLE, RELEVANCE]) {
                      edges {
                        role
                        node {
                          id
                          name {
                            full
                          }
                          image {
                            large
                          }
                        }
                        voiceActors(language: JAPANESE) {
                          name {
                            full
                          }
                          image {
                            large
                          }
                          languageV2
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

        // use closes the response once the body is read; a missing body gives an empty list.
        val responseBody = client.newCall(request).execute().use { resp -> resp.body?.string() }
            ?: return emptyList()

        // Malformed JSON throws here, and the generic catch below turns that into an empty list.
        val rootJson = JSONObject(responseBody)
        val dataObj = rootJson.optJSONObject("data") ?: return emptyList()
        val mediaObj = dataObj.optJSONObject("Media") ?: return emptyList()
        val charsObj = mediaObj.optJSONObject("characters") ?: return emptyList()
        val edgesArr = charsObj.optJSONArray("edges") ?: return emptyList()

        val list = mutableListOf<CharacterVa>()
        for (i in 0 until edgesArr.length()) {
            // Edges that are not objects or have no node are skipped, so one bad entry does not
            // empty the whole list.
            val edgeObj = edgesArr.optJSONObject(i) ?: continue
            val role = edgeObj.optString("role", "MAIN")
            val nodeObj = edgeObj.optJSONObject("node") ?: continue
            
            // A character without an id falls back to its edge index, so the fourth edge would get
            // "3".
            val charId = nodeObj.optInt("id", i).toString()
            val nameObj = nodeObj.optJSONObject("name")
            val charName = nameObj?.optString("full", "Character") ?: "Character"
            val imageObj = nodeObj.optJSONObject("image")
            val charImage = imageObj?.optString("large", "") ?: ""

            val vaArr = edgeObj.optJSONArray("voiceActors")
            // Only the first voice actor is kept. With none, the name and image are empty and the
            // language defaults to "Japanese".
            val vaObj = if (vaArr != null && vaArr.length() > 0) vaArr.optJSONObject(0) else null
            val vaName = vaObj?.optJSONObject("name")?.optString("full", "") ?: ""
            val vaImage = vaObj?.optJSONObject("image")?.optString("large", "") ?: ""
            val vaLang = vaObj?.optString("languageV2", "Japanese") ?: "Japanese"

            list.add(CharacterVa(
                characterId = charId,
                characterName = charName,
                characterImageUrl = charImage,
                role = role,
                vaName = vaName,
                vaImageUrl = vaImage,
                vaLanguage = vaLang
            ))
        }
        list
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. This catch must stay before the
        // generic one, which would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
