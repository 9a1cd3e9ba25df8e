/*
 * Sends a watch-progress status to a user-configured Discord webhook as a single embed message.
 * The suspend method checks the settings, builds a JSON payload with the title, episode and time
 * remaining, and POSTs it on the IO dispatcher with a shared OkHttp client. It reports the outcome
 * as a Boolean instead of throwing, except for coroutine cancellation.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.model.AppSettings
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class DiscordRpcService {

    /**
     * Both timeouts are five seconds, so an unreachable webhook ends with an exception after a few
     * seconds, which the method turns into false.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Dispatches a status update to the configured Discord webhook.
     * Returns true if the webhook server answers with a successful response.
     */
    suspend fun updatePresence(
        animeTitle: String,
        episodeNumber: Int,
        currentTimeSec: Long,
        durationSec: Long,
        coverImage: String,
        settings: AppSettings
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns false before any network work when the feature is off or the URL is blank.
        if (!settings.discordRpcEnabled || settings.discordWebhookUrl.isBlank()) {
            return@withContext false
        }

        try {
            // Clamped at zero so a position past the end never shows a negative time. For example,
            // a 1500-second episode at 1380 seconds leaves 120, which prints as "02:00 remaining".
            val remainingSec = (durationSec - currentTimeSec).coerceAtLeast(0L)
            val min = remainingSec / 60
            val sec = remainingSec % 60
            val timeLeftStr = String.format("%02d:%02d remaining", min, sec)

            // Create structured Discord Embed model
            val embed = JSONObject().apply {
                put("title", "Watching $animeTitle")
                put("description", "Episode $episodeNumber ($timeLeftStr)")
                put("color", 5814783)
                put("thumbnail", JSONObject().apply {
                    put("url", coverImage)
                })
                put("footer", JSONObject().apply {
                    put("text", "Zenith Anime \u2022 Android Client")
                })
            }

            val payload = JSONObject().apply {
                put("username", "Zenith Anime Status")
                put("embeds", JSONArray().apply {
                    put(embed)
                })
            }

            // A malformed URL makes the builder throw, which the generic catch turns into false.
            val request = Request.Builder()
                .url(settings.discordWebhookUrl.trim())
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            // Closing the response through use releases the connection. The blocking execute is
            // why the method runs on Dispatchers.IO.
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being logged and
            // turned into false.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Discord RPC dispatch failed: ${e.message}")
            false
        }
    }

    companion object {
        private const val TAG = "DiscordRpcService"
    }
}
