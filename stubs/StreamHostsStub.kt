/*
 * STAND-IN, not the real service: local stand-ins for the stream hosts the resolvers scrape. The
 * Anikoto site and its mirror (search, title page, episode/server AJAX), the MegaPlay and MegaCloud
 * embed players, StreamTape (embed page and progressive MP4), the AllAnime GraphQL API and a CDN
 * (HLS master and media playlists, TS segments, WebVTT subtitles). Each host is its own JDK
 * HttpServer on a free loopback port; every answer is computed from stubs/titles.json for the
 * title, episode and sub/dub asked for, and an unknown one gets that host's "not found" shape.
 * start() points the app's host settings (system properties) at these servers.
 */
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class StreamHostsStub {

    /** One title of stubs/titles.json, as far as the stream hosts need it. */
    private class Title(json: JSONObject) {
        val id = json.getInt("id")
        val idMal = json.getInt("idMal")
        val romaji: String = json.getString("romaji")
        val english: String = json.getString("english")
        val native: String = json.getString("native")
        val year = json.getInt("seasonYear")
        val format: String = json.getString("format")
        val hasDub = json.getBoolean("hasDub")
        /** Episodes on the hosts: none before the title starts airing. */
        val episodes = if (json.getString("status") == "NOT_YET_RELEASED") 0 else json.getInt("episodes")
        val slug = english.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

        fun names() = listOf(english, romaji, native)
        /**
         * Dubs are all or nothing: a title with hasDub has every episode dubbed.
         */
        fun has(episode: Int, lang: String) = episode in 1..episodes && (lang == "sub" || (lang == "dub" && hasDub))
    }

    private val titles = JSONObject(File("stubs/titles.json").readText()).getJSONArray("titles")
        .let { arr -> (0 until arr.length()).map { Title(arr.getJSONObject(it)) } }

    private val servers = LinkedHashMap<String, HttpServer>()

    /** Base URL (scheme, loopback address, port) of one stand-in host. */
    fun url(host: String): String = "http://127.0.0.1:${servers.getValue(host).address.port}"

    fun start(): StreamHostsStub {
        serve("anikoto", ::anikoto)
        serve("mirror", ::anikoto)
        serve("megaplay", ::megaPlay)
        serve("megacloud", ::megaCloud)
        serve("streamtape", ::streamTape)
        serve("allanime", ::allAnime)
        serve("cdn", ::cdn)
        SETTINGS.forEach { (property, host) -> System.setProperty(property, url(host)) }
        return this
    }

    fun stop() {
        SETTINGS.keys.forEach { System.clearProperty(it) }
        servers.values.forEach { it.stop(0) }
        servers.clear()
    }

    private fun serve(host: String, handler: (HttpExchange, String) -> Unit) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            try {
                handler(ex, ex.requestURI.path)
            } catch (t: Throwable) {
                reply(ex, 500, t.javaClass.simpleName)
            } finally {
                ex.close()
            }
        }
        server.start()
        servers[host] = server
    }

    // ---- Anikoto and its mirror: HTML pages and HTML-in-JSON AJAX ----

    private fun anikoto(ex: HttpExchange, path: String) {
        val q = query(ex)
        when {
            path == "/ajax/anime/search" -> {
                val keyword = q["keyword"].orEmpty().lowercase().trim()
                val html = titles.filter { t -> keyword.isNotEmpty() && t.names().any { keyword in it.lowercase() } }
                    .joinToString("") { t ->
                        "<a class=\"item\" href=\"/watch/${t.slug}-${t.id}\"><div class=\"info\">" +
                            "<div class=\"name d-title\" data-jp=\"${t.romaji}\">${t.english}</div>" +
                            "<div class=\"meta\"><span class=\"dot\">${t.format}</span><span class=\"dot\">${t.year}</span></div></div></a>"
                    }
                ajax(ex, JSONObject().put("html", html))
            }
            path.startsWith("/watch/") -> {
                val t = titles.find { "/watch/${it.slug}-${it.id}" == path }
                    ?: return reply(ex, 404, "<html><body><h1>404 - Page not found</h1></body></html>", "text/html")
                reply(ex, 200, "<html><body><div id=\"watch-page\" data-anime-id=\"${t.id}\"><h2>${t.english}</h2></div></body></html>", "text/html")
            }
            path.startsWith("/ajax/episode/list/") -> {
                val t = title(path.substringAfterLast('/')) ?: return ajaxNotFound(ex)
                val items = (1..t.episodes).joinToString("") { n ->
                    "<a class=\"ep-item\" data-num=\"$n\" data-ids=\"${t.id}-$n\" href=\"/watch/${t.slug}-${t.id}?ep=${t.id * 1000 + n}\">Episode $n</a>"
                }
                ajax(ex, "<div class=\"ss-list\" data-mal=\"${t.idMal}\">$items</div>")
            }
            path == "/ajax/server/list" -> {
                val (id, n) = q["servers"].orEmpty().split("-").map { it.toIntOrNull() ?: -1 } + listOf(-1, -1)
                val t = title(id.toString())?.takeIf { it.has(n, "sub") } ?: return ajaxNotFound(ex)
                val html = listOf("sub", "dub").filter { t.has(n, it) }.joinToString("") { lang ->
                    "<div class=\"servers servers-$lang\" data-type=\"$lang\"><ul>" +
                        SERVERS.entries.joinToString("") { (kind, name) -> "<li class=\"server-item\" data-link-id=\"$kind-$id-$n-$lang\">$name</li>" } +
                        "</ul></div>"
                }
                ajax(ex, html)
            }
            path == "/ajax/server" -> {
                val parts = q["get"].orEmpty().split("-")
                val key = parts.drop(1).joinToString("-")
                val t = episodeKey(key) ?: return ajaxNotFound(ex)
                val url = when (parts[0]) {
                    "mp" -> "${url("megaplay")}/stream/s-2/$key"
                    "mc" -> "${url("megacloud")}/embed-2/e-1/$key?k=1"
                    "st" -> "${url("streamtape")}/v/$key/streamtape-${t.slug}.mp4"
                    else -> return ajaxNotFound(ex)
                }
                ajax(ex, JSONObject().put("url", url).put("type", "iframe"))
            }
            else -> reply(ex, 404, "<html><body><h1>404 - Page not found</h1></body></html>", "text/html")
        }
    }

    private fun ajax(ex: HttpExchange, result: Any) =
        reply(ex, 200, JSONObject().put("status", 200).put("result", result).toString(), "application/json")

    private fun ajaxNotFound(ex: HttpExchange) =
        reply(ex, 404, JSONObject().put("status", 404).put("message", "Not found").toString(), "application/json")

    // ---- Embed players ----

    private fun megaPlay(ex: HttpExchange, path: String) {
        when {
            path.startsWith("/stream/s-2/") -> {
                val key = path.removePrefix("/stream/s-2/")
                val t = episodeKey(key) ?: return reply(ex, 404, "File not found", "text/html")
                val (_, n, lang) = key.split("-")
                val fileId = t.id * 100000 + n.toInt() * 10 + (if (lang == "dub") 1 else 0)
                reply(ex, 200, "<html><body><div id=\"megaplay-player\" class=\"player\" data-id=\"$fileId\"></div></body></html>", "text/html")
            }
            path == "/stream/getSources" -> {
                val fileId = query(ex)["id"]?.toIntOrNull() ?: -1
                val key = "${fileId / 100000}-${fileId / 10 % 10000}-${if (fileId % 10 == 1) "dub" else "sub"}"
                if (episodeKey(key) == null) return reply(ex, 404, "{\"error\":\"File not found\"}", "application/json")
                val dir = "${url("cdn")}/hls/${key.replace('-', '/')}"
                reply(ex, 200, JSONObject()
                    .put("sources", JSONObject().put("file", "$dir/index-f1.m3u8"))
                    .put("tracks", captions(dir, key))
                    .put("intro", JSONObject().put("start", 0).put("end", 0)).toString(), "application/json")
            }
            else -> reply(ex, 404, "File not found", "text/html")
        }
    }

    private fun megaCloud(ex: HttpExchange, path: String) {
        val key = query(ex)["id"].orEmpty()
        if (path != "/embed-2/ajax/e-1/getSources" || episodeKey(key) == null) {
            return reply(ex, 404, "{\"sources\":[],\"tracks\":[],\"encrypted\":false}", "application/json")
        }
        val dir = "${url("cdn")}/hls/${key.replace('-', '/')}"
        reply(ex, 200, JSONObject()
            .put("sources", JSONArray().put(JSONObject().put("file", "$dir/master.m3u8").put("type", "hls")))
            .put("tracks", captions(dir, key))
            .put("encrypted", false).toString(), "application/json")
    }

    /** English captions for sub streams; dub streams carry none. */
    private fun captions(dir: String, key: String) = JSONArray().apply {
        if (key.endsWith("-sub")) {
            put(JSONObject().put("file", "$dir/subtitles/eng-2.vtt").put("label", "English").put("kind", "captions").put("default", true))
        }
    }

    private fun streamTape(ex: HttpExchange, path: String) {
        val q = query(ex)
        when {
            path.startsWith("/e/") -> {
                val key = path.removePrefix("/e/")
                episodeKey(key) ?: return reply(ex, 404, "<html><body><h1>Video not found!</h1></body></html>", "text/html")
                val link = "//${url("streamtape").substringAfter("//")}/get_video?id=$key&expires=0&token="
                reply(ex, 200, "<html><body><div id=\"robotlink\" style=\"display:none\"></div><script>" +
                    "document.getElementById('robotlink').innerHTML = '$link' + ('xcd${token(key)}').substring(1).substring(2);" +
                    "</script></body></html>", "text/html")
            }
            path == "/get_video" -> {
                val key = q["id"].orEmpty()
                val t = episodeKey(key)
                if (t == null || q["token"] != token(key)) return reply(ex, 404, "Video not found!", "text/html")
                reply(ex, 200, mp4(key), "video/mp4")
            }
            else -> reply(ex, 404, "<html><body><h1>Video not found!</h1></body></html>", "text/html")
        }
    }

    private fun token(key: String) = Integer.toHexString(key.hashCode() and 0x7fffffff)

    /** A tiny MP4: an ftyp box and a free box naming the episode. */
    private fun mp4(key: String): ByteArray {
        val note = "stand-in $key".toByteArray()
        // With only an ftyp box and a free box, and no moov or mdat, the file passes as MP4 but
        // holds no playable track.
        return box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2mp41".toByteArray()) + box("free", note)
    }

    private fun box(type: String, body: ByteArray): ByteArray {
        val size = 8 + body.size
        return byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()) +
            type.toByteArray() + body
    }

    // ---- AllAnime GraphQL ----

    private fun allAnime(ex: HttpExchange, path: String) {
        if (path != "/api" || ex.requestMethod != "POST") return reply(ex, 404, "Not Found", "text/plain")
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val query = body.optString("query")
        val vars = body.optJSONObject("variables") ?: JSONObject()
        val data = JSONObject()
        when {
            "shows(" in query -> {
                val text = vars.optJSONObject("search")?.optString("query").orEmpty().lowercase().trim()
                val dub = vars.optString("translationType") == "dub"
                val edges = JSONArray()
                titles.filter { t -> text.isNotEmpty() && t.names().any { text in it.lowercase() } && (!dub || t.hasDub) }
                    .take(vars.optInt("limit", 26))
                    .forEach { t -> edges.put(JSONObject().put("_id", "aa${t.id}").put("name", t.romaji)
                        .put("englishName", t.english).put("nativeName", t.native)) }
                data.put("shows", JSONObject().put("edges", edges))
            }
            "show(" in query -> {
                val t = titles.find { "aa${it.id}" == vars.optString("_id") }
                data.put("show", t?.let {
                    fun list(lang: String) = JSONArray((it.episodes downTo 1).filter { n -> it.has(n, lang) }.map(Int::toString))
                    JSONObject().put("_id", "aa${it.id}")
                        .put("availableEpisodesDetail", JSONObject().put("sub", list("sub")).put("dub", list("dub")).put("raw", JSONArray()))
                } ?: JSONObject.NULL)
            }
            "episode(" in query -> {
                val lang = vars.optString("translationType")
                val key = "${vars.optString("showId").removePrefix("aa")}-${vars.optString("episodeString")}-$lang"
                data.put("episode", episodeKey(key)?.let {
                    val dir = "${url("cdn")}/hls/${key.replace('-', '/')}"
                    val subtitles = JSONArray()
                    if (lang == "sub") subtitles.put(JSONObject().put("src", "$dir/subtitles/eng-2.vtt").put("lang", "en").put("label", "English"))
                    JSONObject().put("episodeString", vars.optString("episodeString")).put("sourceUrls", JSONArray()
                        .put(JSONObject().put("sourceUrl", "--" + obfuscate("/apivtwo/clock?id=${token(key)}")).put("sourceName", "Default").put("type", "iframe"))
                        .put(JSONObject().put("sourceUrl", "-" + obfuscate("$dir/master.m3u8")).put("sourceName", "Sak").put("type", "player")
                            .put("subtitles", subtitles)))
                } ?: JSONObject.NULL)
            }
            else -> return reply(ex, 400, "{\"errors\":[{\"message\":\"Unknown query\"}]}", "application/json")
        }
        reply(ex, 200, JSONObject().put("data", data).toString(), "application/json")
    }

    /** AllAnime's link obfuscation: every byte XOR 0x38, written as hex. */
    private fun obfuscate(link: String) =
        link.toByteArray().joinToString("") { "%02x".format(it.toInt() xor 0x38) }

    // ---- CDN: HLS ladder, segments and subtitles ----

    private fun cdn(ex: HttpExchange, path: String) {
        // /hls/<id>/<episode>/<sub|dub>/<file...>
        val parts = path.removePrefix("/hls/").split("/")
        val t = if (path.startsWith("/hls/") && parts.size >= 4) episodeKey(parts.take(3).joinToString("-")) else null
        val file = parts.drop(3).joinToString("/")
        val dub = parts.getOrNull(2) == "dub"
        when {
            t == null -> reply(ex, 404, "Not Found", "text/plain")
            file == "master.m3u8" || file == "index-f1.m3u8" -> reply(ex, 200, buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n")
                append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"${if (dub) "English" else "Japanese"}\",LANGUAGE=\"${if (dub) "en" else "ja"}\",DEFAULT=YES,AUTOSELECT=YES\n")
                for ((height, width, bandwidth) in LADDER) {
                    append("#EXT-X-STREAM-INF:BANDWIDTH=$bandwidth,RESOLUTION=${width}x$height,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\"\n$height/index.m3u8\n")
                }
            }, M3U8)
            Regex("(\\d+)/index\\.m3u8").matches(file) && LADDER.any { it.first == file.substringBefore('/').toInt() } ->
                reply(ex, 200, buildString {
                    // Every rendition of every episode lists SEGMENTS (3) segments of 4 seconds
                    // each, so each episode lasts 12 seconds whatever the title.
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                    for (i in 0 until SEGMENTS) append("#EXTINF:4.000,\nseg-$i.ts\n")
                    append("#EXT-X-ENDLIST\n")
                }, M3U8)
            Regex("(\\d+)/seg-(\\d+)\\.ts").matches(file) && file.substringAfter("seg-").substringBefore('.').toInt() < SEGMENTS ->
                reply(ex, 200, segment(path), "video/mp2t")
            file == "subtitles/eng-2.vtt" && !dub ->
                reply(ex, 200, "WEBVTT\n\n00:00:00.000 --> 00:00:04.000\n${t.english} - episode ${parts[1]}\n", "text/vtt")
            else -> reply(ex, 404, "Not Found", "text/plain")
        }
    }

    /** One 188-byte MPEG-TS null packet whose padding names the segment. */
    private fun segment(name: String): ByteArray {
        // Each segment is one packet with no audio or video, so a player can fetch the playlists
        // and segments but decodes no picture or sound.
        val packet = ByteArray(188) { 0xFF.toByte() }
        byteArrayOf(0x47, 0x1F, 0xFF.toByte(), 0x10).copyInto(packet)
        name.toByteArray().take(184).toByteArray().copyInto(packet, 4)
        return packet
    }

    // ---- Shared ----

    private fun title(id: String) = titles.find { it.id.toString() == id }

    /** The title of an "<id>-<episode>-<sub|dub>" key, if that episode exists in that language. */
    private fun episodeKey(key: String): Title? {
        val (id, n, lang) = (key.split("-") + listOf("", "", "")).take(3)
        return title(id)?.takeIf { it.has(n.toIntOrNull() ?: -1, lang) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "text/plain") =
        reply(ex, code, body.toByteArray(), "$type; charset=utf-8")

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private companion object {
        /** The app's host settings and the stand-in each one is pointed at. */
        val SETTINGS = mapOf(
            "anikoto.url" to "anikoto",
            "anikoto.mirror.url" to "mirror",
            "megaplay.url" to "megaplay",
            "streamtape.url" to "streamtape",
            "allanime.api.url" to "allanime"
        )
        /** Server kinds listed per language on the episode, in the order the site lists them. */
        val SERVERS = linkedMapOf("mp" to "HD-1", "mc" to "HD-2", "st" to "StreamTape")
        /** Height, width and bandwidth of each rendition. */
        val LADDER = listOf(Triple(720, 1280, 1_400_000), Triple(360, 640, 500_000))
        const val SEGMENTS = 3
        const val M3U8 = "application/vnd.apple.mpegurl"
    }
}
