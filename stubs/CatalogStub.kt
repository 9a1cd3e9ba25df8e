/*
 * Stand-in for the catalogue servers the app names, so that no test or local run reaches them:
 * the AniList GraphQL endpoint (graphql.anilist.co: media search, filters, sort and paging, the
 * airing schedule, lookups by id with relations, characters and reviews, and user list
 * collections), the Jikan reviews API (api.jikan.moe), the AnimeThemes API (api.animethemes.moe)
 * and MyAnimeList's public list JSON (myanimelist.net/animelist/<user>/load.json).
 *
 * One JDK HttpServer on a free loopback port answers all four; start() points the app's settings
 * (the system properties anilist.url, jikan.url, animethemes.url and mal.url) at it. Every answer
 * is computed per request from stubs/titles.json; airing times there are hours relative to the
 * moment the stand-in starts.
 */
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

class CatalogStub private constructor(private val server: HttpServer) {
    /** Base URL of the stand-in, for example http://127.0.0.1:40123. */
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    private val source = JSONObject(File("stubs/titles.json").readText())
    private val titles = source.getJSONArray("titles").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val users = source.getJSONArray("users").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val startSec = System.currentTimeMillis() / 1000

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange, answer: (HttpExchange) -> Pair<Int, Any>) {
        val (code, body) = try {
            answer(ex)
        } catch (e: Exception) {
            // Any failure while answering, such as a missing field, an unsupported query or an
            // unknown sort, becomes a 400 whose only error message is the exception text rather
            // than AniList's own error wording.
            400 to JSONObject().put("errors", JSONArray().put(JSONObject().put("message", e.toString())))
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- AniList GraphQL -------------------------------------------------------------------

    private fun aniList(ex: HttpExchange): Pair<Int, Any> {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val query = body.getString("query")
        val vars = body.optJSONObject("variables") ?: JSONObject()
        val data = JSONObject()
        when {
            "MediaListCollection(" in query -> {
                val user = user("AniList", args(query, "MediaListCollection", vars)["userName"] as String?)
                    ?: return 404 to notFound("User not found", "MediaListCollection")
                val aniStatus = mapOf("WATCHING" to "CURRENT", "ON_HOLD" to "PAUSED", "PLAN_TO_WATCH" to "PLANNING")
                val lists = entries(user).groupBy { it.getString("status") }.map { (status, group) ->
                    JSONObject().put("status", aniStatus[status] ?: status).put("entries", JSONArray(group.map {
                        JSONObject().put("status", aniStatus[status] ?: status)
                            .put("progress", it.getInt("progress"))
                            .put("media", media(title(it.getInt("id"))!!))
                    }))
                }
                data.put("MediaListCollection", JSONObject().put("lists", JSONArray(lists)))
            }
            "airingSchedules(" in query -> {
                val a = args(query, "airingSchedules", vars)
                val after = (a["airingAt_greater"] as Number?)?.toLong() ?: Long.MIN_VALUE
                val before = (a["airingAt_lesser"] as Number?)?.toLong() ?: Long.MAX_VALUE
                val items = titles.flatMap { airings(it) }.filter { it.first in (after + 1) until before }.sortedBy { it.first }
                data.put("Page", JSONObject().put("airingSchedules", JSONArray(page(query, vars, items).map { (at, ep, t) ->
                    JSONObject().put("id", t.getInt("id") * 1000 + ep).put("airingAt", at).put("episode", ep)
                        .put("timeUntilAiring", at - System.currentTimeMillis() / 1000).put("media", media(t))
                })))
            }
            "Page(" in query -> {
                val found = search(args(query, "media", vars))
                data.put("Page", JSONObject().put("media", JSONArray(page(query, vars, found).map { media(it) })))
            }
            "Media(" in query -> {
                val a = args(query, "Media", vars)
                val t = titles.firstOrNull { t ->
                    (a["id"] == null || t.getInt("id") == a["id"]) && (a["idMal"] == null || t.getInt("idMal") == a["idMal"])
                } ?: return 404 to notFound("Not Found.", "Media")
                data.put("Media", details(query, vars, t))
            }
            else -> error("unsupported query")
        }
        return 200 to JSONObject().put("data", data)
    }

    private fun notFound(message: String, field: String) = JSONObject()
        .put("errors", JSONArray().put(JSONObject().put("message", message).put("status", 404)))
        .put("data", JSONObject().put(field, JSONObject.NULL))

    /**
     * The arguments of the first `name(...)` call in the query: literals as text, `$variables`
     * from the request's variables, and unset variables left out.
     */
    private fun args(query: String, name: String, vars: JSONObject): Map<String, Any?> {
        val inner = Regex("""\b$name\(([^)]*)\)""").find(query)?.groupValues?.get(1) ?: return emptyMap()
        return Regex("""(\w+)\s*:\s*(\[[^\]]*]|[^,\s]+)""").findAll(inner).associate { m ->
            val value = m.groupValues[2]
            m.groupValues[1] to if (value.startsWith("$")) vars.opt(value.drop(1)).takeIf { it != JSONObject.NULL } else value
        }.filterValues { it != null }
    }

    private fun <T> page(query: String, vars: JSONObject, items: List<T>): List<T> {
        val a = args(query, "Page", vars)
        val perPage = a["perPage"].toString().toInt()
        // Both page and perPage must be given. A missing one reaches toInt() as "null" and fails
        // the whole request with 400, whereas AniList treats both Page arguments as optional.
        val number = a["page"].toString().toInt()
        return items.drop((number - 1) * perPage).take(perPage)
    }

    private fun search(a: Map<String, Any?>): List<JSONObject> {
        val text = (a["search"] as String?)?.lowercase()
        val found = titles.filter { t ->
            (text == null || listOf("romaji", "english", "native").any { t.getString(it).lowercase().contains(text) }) &&
                listOf("format", "status", "season").all { a[it] == null || t.getString(it) == a[it] } &&
                (a["seasonYear"] == null || t.getInt("seasonYear") == a["seasonYear"]) &&
                (a["genre"] == null || strings(t.getJSONArray("genres")).any { it.equals(a["genre"] as String, true) }) &&
                (a["isAdult"] == null || t.getBoolean("isAdult") == a["isAdult"])
        }
        // Only the first sort key is used, and only the five below are known, so any other sort
        // fails with 400; AniList accepts a list of many more keys.
        val sort = when (val s = a["sort"]) {
            is JSONArray -> s.getString(0)
            else -> s.toString().trim('[', ']').split(",").first().trim()
        }
        val seasons = listOf("WINTER", "SPRING", "SUMMER", "FALL")
        return when (sort) {
            "POPULARITY_DESC" -> found.sortedByDescending { it.getInt("popularity") }
            "TRENDING_DESC" -> found.sortedByDescending { it.getInt("trending") }
            "SCORE_DESC" -> found.sortedByDescending { it.getInt("averageScore") }
            "START_DATE_DESC" -> found.sortedByDescending { it.getInt("seasonYear") * 4 + seasons.indexOf(it.getString("season")) }
            "TITLE_ROMAJI" -> found.sortedBy { it.getString("romaji") }
            else -> error("unsupported sort $sort")
        }
    }

    /** Each airing of a title as (airingAt, episode, title); the first future one is nextAiringEpisode. */
    private fun airings(t: JSONObject): List<Triple<Long, Int, JSONObject>> {
        val offsets = t.getJSONArray("airingOffsetsHours").let { a -> (0 until a.length()).map { a.getLong(it) } }.sorted()
        val firstFuture = offsets.indexOfFirst { it > 0 }
        return offsets.mapIndexed { i, h -> Triple(startSec + h * 3600, t.getInt("nextAiringEpisode") + i - firstFuture, t) }
    }

    private fun media(t: JSONObject): JSONObject {
        val id = t.getInt("id")
        val next = airings(t).firstOrNull { it.first > System.currentTimeMillis() / 1000 }
        return JSONObject().put("id", id).put("idMal", t.getInt("idMal"))
            .put("title", JSONObject().put("romaji", t.getString("romaji")).put("english", t.getString("english")).put("native", t.getString("native")))
            .put("synonyms", JSONArray())
            .put("coverImage", JSONObject().put("large", "$baseUrl/img/$id.jpg").put("extraLarge", "$baseUrl/img/$id-xl.jpg"))
            .put("bannerImage", JSONObject.NULL)
            .put("description", "<p>${t.getString("description")}</p>")
            .put("averageScore", t.getInt("averageScore"))
            .put("status", t.getString("status"))
            .put("episodes", t.getInt("episodes"))
            .put("season", t.getString("season"))
            .put("seasonYear", t.getInt("seasonYear"))
            .put("format", t.getString("format"))
            .put("isAdult", t.getBoolean("isAdult"))
            .put("genres", t.getJSONArray("genres"))
            .put("studios", JSONObject().put("nodes", JSONArray().put(JSONObject().put("name", t.getString("studio")))))
            .put("nextAiringEpisode", next?.let {
                JSONObject().put("airingAt", it.first).put("timeUntilAiring", it.first - System.currentTimeMillis() / 1000).put("episode", it.second)
            } ?: JSONObject.NULL)
    }

    /** One title for a Media lookup, with the relations, characters and reviews the query asks for. */
    private fun details(query: String, vars: JSONObject, t: JSONObject): JSONObject {
        val m = media(t)
        if ("relations" in query) {
            m.put("relations", JSONObject().put("edges", JSONArray(objects(t.optJSONArray("relations")).map {
                JSONObject().put("relationType", it.getString("type")).put("node", media(title(it.getInt("id"))!!))
            })))
        }
        if ("characters(" in query) {
            val perPage = args(query, "characters", vars)["perPage"].toString().toInt()
            val chars = objects(t.optJSONArray("characters")).sortedBy { it.getString("role") != "MAIN" }.take(perPage)
            m.put("characters", JSONObject().put("edges", JSONArray(chars.map { c ->
                val va = c.optString("va").takeIf { !c.isNull("va") }
                JSONObject().put("role", c.getString("role"))
                    .put("node", JSONObject().put("id", c.getInt("id")).put("name", JSONObject().put("full", c.getString("name")))
                        .put("image", JSONObject().put("large", "$baseUrl/img/char-${c.getInt("id")}.jpg")))
                    .put("voiceActors", JSONArray(listOfNotNull(va).map {
                        JSONObject().put("name", JSONObject().put("full", it)).put("image", JSONObject().put("large", "$baseUrl/img/va.jpg"))
                            .put("languageV2", "Japanese")
                    }))
            })))
        }
        if ("reviews(" in query) {
            val perPage = args(query, "reviews", vars)["perPage"].toString().toInt()
            val reviews = reviews(t, "AniList").sortedByDescending { it.getInt("likes") }.take(perPage)
            m.put("reviews", JSONObject().put("nodes", JSONArray(reviews.map { r ->
                JSONObject().put("id", r.getInt("id")).put("score", r.getInt("score")).put("rating", r.getInt("likes"))
                    .put("summary", r.getString("summary")).put("body", r.getString("text"))
                    .put("createdAt", OffsetDateTime.parse(r.getString("date")).toEpochSecond())
                    .put("user", JSONObject().put("name", r.getString("user")).put("avatar", JSONObject().put("large", "$baseUrl/img/user.jpg")))
            })))
        }
        return m
    }

    // ---- Jikan reviews -----------------------------------------------------------------------

    private fun jikan(ex: HttpExchange): Pair<Int, Any> {
        val malId = Regex("""^/v4/anime/(\d+)/reviews$""").find(ex.requestURI.path)?.groupValues?.get(1)?.toInt()
        val t = titles.firstOrNull { it.getInt("idMal") == malId }
            ?: return 404 to JSONObject().put("status", 404).put("type", "BadResponseException").put("message", "Resource does not exist")
        // All of a title's MyAnimeList reviews arrive in one answer without Jikan's pagination
        // object, and the spoiler, preliminary and episodes_watched fields are fixed values
        // instead of being taken from each review.
        return 200 to JSONObject().put("data", JSONArray(reviews(t, "MyAnimeList").map { r ->
            JSONObject().put("mal_id", r.getInt("id")).put("score", r.getInt("score")).put("review", r.getString("text"))
                .put("date", r.getString("date")).put("is_spoiler", false).put("is_preliminary", false).put("episodes_watched", 0)
                .put("reactions", JSONObject().put("overall", r.getInt("likes")))
                .put("user", JSONObject().put("username", r.getString("user"))
                    .put("images", JSONObject().put("jpg", JSONObject().put("image_url", "$baseUrl/img/user.jpg"))))
        }))
    }

    // ---- AnimeThemes -------------------------------------------------------------------------

    private fun themes(ex: HttpExchange): Pair<Int, Any> {
        val params = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val q = params["q"]?.lowercase()
        val found = titles.filter { t ->
            if (q != null) {
                t.getString("romaji").lowercase().contains(q) || t.getString("english").lowercase().contains(q)
            } else {
                params["filter[site]"] == "AniList" && params["filter[external_id]"] == t.getInt("id").toString()
            }
        }
        // Themes always come with their song, artists, entries and videos nested, whereas
        // AnimeThemes nests related resources only when the include parameter names them.
        return 200 to JSONObject().put("anime", JSONArray(found.map { t ->
            JSONObject().put("id", t.getInt("id")).put("name", t.getString("romaji"))
                .put("animethemes", JSONArray(objects(t.optJSONArray("themes")).map { th ->
                    val video = th.optString("video").takeIf { !th.isNull("video") }
                    JSONObject().put("id", th.getInt("id")).put("type", th.getString("type")).put("sequence", th.getInt("sequence"))
                        .put("song", JSONObject().put("title", th.getString("song"))
                            .put("artists", JSONArray().put(JSONObject().put("name", th.getString("artist")))))
                        .put("animethemeentries", JSONArray().put(JSONObject().put("episodes", th.getString("episodes"))
                            .put("videos", JSONArray(listOfNotNull(video).map {
                                JSONObject().put("link", "$baseUrl/video/$it.webm").put("resolution", th.getInt("resolution"))
                            }))))
                }))
        }))
    }

    // ---- MyAnimeList list JSON ---------------------------------------------------------------

    private fun malList(ex: HttpExchange): Pair<Int, Any> {
        val name = Regex("""^/animelist/([^/]+)/load\.json$""").find(ex.requestURI.path)?.groupValues?.get(1)
        val user = user("MyAnimeList", name)
            ?: return 400 to JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "invalid request")))
        val params = (ex.requestURI.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val codes = mapOf("WATCHING" to 1, "COMPLETED" to 2, "ON_HOLD" to 3, "DROPPED" to 4, "PLAN_TO_WATCH" to 6)
        val status = params["status"]?.toIntOrNull() ?: 7
        val list = entries(user).filter { status == 7 || codes[it.getString("status")] == status }
            .drop(params["offset"]?.toIntOrNull() ?: 0).take(300)
        return 200 to JSONArray(list.map { e ->
            val t = title(e.getInt("id"))!!
            JSONObject().put("status", codes[e.getString("status")]).put("num_watched_episodes", e.getInt("progress"))
                .put("anime_id", t.getInt("idMal")).put("anime_title", t.getString("romaji")).put("anime_title_eng", t.getString("english"))
                .put("anime_num_episodes", t.getInt("episodes")).put("anime_media_type_string", t.getString("format"))
                .put("anime_airing_status", mapOf("RELEASING" to 1, "FINISHED" to 2)[t.getString("status")] ?: 3)
                .put("anime_image_path", "$baseUrl/img/${t.getInt("id")}.jpg")
                .put("genres", JSONArray(strings(t.getJSONArray("genres")).mapIndexed { i, g -> JSONObject().put("id", i + 1).put("name", g) }))
        })
    }

    // ---- titles.json helpers -----------------------------------------------------------------

    private fun title(id: Int) = titles.firstOrNull { it.getInt("id") == id }

    private fun user(site: String, name: String?) =
        users.firstOrNull { it.getString("site") == site && it.getString("name").equals(name, ignoreCase = true) }

    private fun entries(user: JSONObject) = objects(user.getJSONArray("entries"))

    private fun reviews(t: JSONObject, site: String) = objects(t.optJSONArray("reviews")).filter { it.getString("site") == site }

    private fun objects(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    companion object {
        /** Starts the stand-in on a free loopback port and points the app's catalogue settings at it. */
        fun start(): CatalogStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val stub = CatalogStub(server)
            server.createContext("/") { stub.handle(it, stub::aniList) }
            server.createContext("/v4/anime/") { stub.handle(it, stub::jikan) }
            server.createContext("/anime") { stub.handle(it, stub::themes) }
            server.createContext("/animelist/") { stub.handle(it, stub::malList) }
            server.start()
            listOf("anilist.url", "jikan.url", "animethemes.url", "mal.url").forEach { System.setProperty(it, stub.baseUrl) }
            return stub
        }
    }
}
