package com.example.data.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.data.local.AppDatabase
import com.example.data.local.SettingsManager
import com.example.data.model.Anime
import com.example.data.model.AppNotification
import com.example.data.model.DownloadItem
import com.example.data.model.Episode
import com.example.data.resolver.HlsParser
import com.example.data.resolver.SubtitleTrack
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads anime episodes into app storage.
 *
 *  • A single file is streamed straight into local app storage
 *    (`context.getExternalFilesDir(Movies)/Zenith-Anime/<anime>/`).
 *  • HLS (`.m3u8`) streams are resolved: the master playlist is parsed, a variant
 *    is chosen for the requested quality, and every segment is downloaded and
 *    concatenated into one file.
 *  • Each download runs as its own [Job].
 *  • Status + progress are written back into Room ([DownloadItem]) so the
 *    Downloads screen shows whether it's downloading / done / failed.
 */
class AnimeDownloadManager(
    private val context: Context,
    private val database: AppDatabase,
    private val settingsManager: SettingsManager
) {
    /**
     * Shared constants for the manager and its callers. The four STATUS values are the strings
     * stored in each DownloadItem's status, and localFileFor and localSubtitleFor only return a
     * path when the row holds exactly STATUS_COMPLETED.
     */
    companion object {
        private const val TAG = "AnimeDownloader"
        private const val CHANNEL_ID = "zenith_downloads_channel"
        private const val CHANNEL_NAME = "Zenith Anime Downloads"
        private const val CHANNEL_SOUND_ID = "zenith_downloads_sound_channel"
        private const val CHANNEL_SOUND_NAME = "Zenith Anime Download Alerts"
        const val STATUS_QUEUED = "QUEUED"
        const val STATUS_DOWNLOADING = "DOWNLOADING"
        const val STATUS_COMPLETED = "COMPLETED"
        const val STATUS_FAILED = "FAILED"

        /**
         * In-memory cache of the subtitle track handed over when a download starts,
         * keyed by download id. Unless download-subtitles is "Off" or "None",
         * [runDownload] writes this track as a VTT next to the video and the player
         * picks it up through [localSubtitleFor].
         */
        val SUBTITLE_CACHE: MutableMap<String, SubtitleTrack> = ConcurrentHashMap()

        /** Remember the subtitle track for this download. */
        fun rememberSubtitle(animeId: String, episodeNumber: Int, track: SubtitleTrack) {
            // The key has the form "<animeId>_<episodeNumber>", which is the same form
            // enqueueDownload uses for downloadId, so writeSubtitle can look the track up by that
            // id. For example, anime "abc" episode 3 is stored under "abc_3". A later call for the
            // same episode replaces the earlier track.
            SUBTITLE_CACHE["${animeId}_${episodeNumber}"] = track
        }
    }

    /**
     * SupervisorJob keeps one failing download from cancelling its siblings or the scope itself.
     * Dispatchers.IO suits the blocking OkHttp execute() calls and file writes made inside these
     * coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Maps downloadId to its running Job. enqueueDownload cancels an existing entry before
     * launching a replacement, runDownload removes the entry in its finally block, and
     * clearAllDownloadFiles and deleteDownload cancel entries.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()
    /**
     * Per-download percentage from 0 to 100, keyed by downloadId. Only updateProgress adds
     * entries, deleteDownload removes one, and clearAllDownloadFiles empties the whole map.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Int>> = _downloadProgress.asStateFlow()

    /**
     * One client is shared by the playlist fetches, the HLS probe, segment downloads and
     * progressive downloads. The read timeout applies to each socket read, not to the whole
     * transfer.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // Throttles concurrent downloads per the permits configured in settings.
    private val semaphores = ConcurrentHashMap<Int, Semaphore>()

    /**
     * Channels are created before any notification can be posted by this instance.
     */
    init {
        createNotificationChannel()
    }

    /**
     * Channels only exist on API 26 and later. On older versions the channel id passed to
     * NotificationCompat.Builder is ignored, and the builders' priority values decide how
     * intrusive a notification is.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The safe cast yields null if the service is unavailable, and the ?. calls below then
            // skip channel creation instead of throwing.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // No sound for progress
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows live download progress"
            }
            // Audible channel for completion alerts
            val soundChannel = NotificationChannel(CHANNEL_SOUND_ID, CHANNEL_SOUND_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Alerts when an episode download completes with sound enabled"
            }
            manager?.createNotificationChannel(channel)
            manager?.createNotificationChannel(soundChannel)
        }
    }

    /**
     * Enqueue an episode. Returns immediately; the download runs in [scope]
     * on [Dispatchers.IO].
     */
    fun enqueueDownload(
        anime: Anime,
        episode: Episode,
        quality: String = "1080p",
        streamUrl: String? = null,
        headers: Map<String, String> = emptyMap(),
        subtitles: List<SubtitleTrack> = emptyList()
    ) {
        // This one string identifies the download everywhere: as the Room row id, the activeJobs
        // and progress key, the SUBTITLE_CACHE key, and, through hashCode(), the notification id.
        val downloadId = "${anime.id}_${episode.number}"
        // Re-enqueueing the same episode cancels the earlier job. That job's cancellation path
        // deletes its output file and its progress notification.
        activeJobs[downloadId]?.cancel()

        // This is a snapshot taken at enqueue time. The concurrency cap and the
        // progress-notification flag come from it, while runDownload re-reads settings for the
        // retry count, subtitle mode, export and completion options.
        val settings = settingsManager.getSettings()
        // Every character other than ASCII letters, digits, dot and hyphen becomes an underscore,
        // and the result is cut to 40 characters. For example, "One Piece: Film!" becomes
        // "One_Piece__Film_". subtitleSidecarFor repeats this exact rule, so the two must stay
        // identical.
        val safeTitleSlug = anime.title.replace(Regex("[^a-zA-Z0-9.-]"), "_").take(40)
        // This is only a substring test. URLs that fail it are probed later by fetchLooksLikeHls
        // before each attempt.
        val isHls = streamUrl?.contains(".m3u8") == true

        // Resolve the target directory up front.
        val targetDir = targetDirectory(safeTitleSlug)

        // Remember the first subtitle track passed in; it is saved as a VTT
        // sidecar after the download and opened through localSubtitleFor().
        if (subtitles.isNotEmpty()) {
            // Only the first track is kept; any others passed in are not stored.
            rememberSubtitle(anime.id, episode.number, subtitles.first())
        }

        // filePath stays empty until markCompleted records the real path, and fileSize starts as
        // "0 MB". A blank URL makes the row FAILED from the start, and the launched job then
        // overwrites it through fail().
        val initialItem = DownloadItem(
            id = downloadId,
            animeId = anime.id,
            animeTitle = anime.title,
            episodeNumber = episode.number,
            episodeTitle = episode.title,
            thumbnail = if (episode.thumbnail.isNotEmpty()) episode.thumbnail else anime.bannerImage,
            quality = quality,
            fileSize = "0 MB",
            downloadedAt = System.currentTimeMillis(),
            filePath = "",
            status = if (streamUrl.isNullOrBlank()) STATUS_FAILED else STATUS_QUEUED,
            progress = 0,
            streamUrl = streamUrl ?: ""
        )

        // The launched job runs these steps in order: persist the row, set progress 0, validate
        // the URL, check Wi-Fi, wait for a concurrency permit, then call runDownload.
        val downloadJob = scope.launch {
            // Persist the queued row so the Downloads screen sees it instantly.
            database.downloadDao().insertDownload(initialItem)
            // Seeds the progress map so observers see the entry before any bytes arrive.
            updateProgress(downloadId, 0)

            // Blank URLs and anything not beginning with "http" fail before any network call is
            // made.
            if (streamUrl.isNullOrBlank() || !streamUrl.startsWith("http")) {
                fail(downloadId, "No stream URL available for this episode")
                return@launch
            }

            // Values outside the range are clamped; for example, 0 becomes 1 and 7 becomes 4.
            val concurrency = settings.downloadConcurrency.coerceIn(1, 4)
            // The Wi-Fi rule is checked once, before waiting for a permit. It is not re-checked
            // while the download waits or runs.
            if (wifiOnlyViolated) {
                fail(downloadId, "Wi-Fi only downloads are enabled")
                return@launch
            }
            // Honour the configured concurrency cap.
            val permit = semaphore(concurrency)
            // Downloads enqueued with the same cap share one semaphore. With a cap of 2, a third
            // download suspends here and its row stays QUEUED until a running one releases its
            // permit. A download enqueued under a different cap uses a separate semaphore.
            permit.acquire()
            try {
                // runDownload catches its own failures and marks the row FAILED. Only cancellation
                // propagates out of it.
                runDownload(
                    downloadId = downloadId,
                    anime = anime,
                    episode = episode,
                    quality = quality,
                    streamUrl = streamUrl,
                    headers = headers,
                    declaredHls = isHls,
                    targetDir = targetDir,
                    safeTitleSlug = safeTitleSlug,
                    showProgressNotification = settings.downloadNotifications
                )
            } finally {
                // Releasing in finally frees the slot even when the download fails or is
                // cancelled.
                permit.release()
            }
        }
        // launch returns at once, so the job is registered before it can reach its own cleanup in
        // most cases.
        activeJobs[downloadId] = downloadJob
    }

    /**
     * Keeps one semaphore per distinct permit count, created on first use and then reused.
     */
    private fun semaphore(permits: Int): Semaphore =
        semaphores.getOrPut(permits) { Semaphore(permits) }

    // True when the current settings require Wi-Fi and the device isn't on it.
    private val wifiOnlyViolated: Boolean
        get() = settingsManager.getSettings().wifiOnlyDownloads && !isOnWifi()

    /**
     * Both Wi-Fi and Ethernet count as unmetered here. runCatching is inline, so the early return
     * false statements exit isOnWifi directly. Any exception, no active network, or missing
     * capabilities yields false.
     */
    private fun isOnWifi(): Boolean {
        return kotlin.runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = cm?.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
        }.getOrDefault(false)
    }

    /**
     * Marks the row DOWNLOADING, then tries the download up to retryCount + 1 times, probing for
     * HLS on each try. On success it records the path and size, saves the subtitle, scans, exports
     * or copies if configured, and posts notifications and a toast. Any other error deletes the
     * file and goes through fail(), while cancellation deletes the file and rethrows.
     */
    private suspend fun runDownload(
        downloadId: String,
        anime: Anime,
        episode: Episode,
        quality: String,
        streamUrl: String,
        headers: Map<String, String>,
        declaredHls: Boolean,
        targetDir: File,
        safeTitleSlug: String,
        showProgressNotification: Boolean
    ) {
        // Declared outside the try block so both catch blocks can delete whatever file was
        // produced.
        var output: File? = null
        try {
            database.downloadDao().updateProgress(downloadId, 0, STATUS_DOWNLOADING, "0 MB")
            if (showProgressNotification) {
                postProgressNotification(downloadId.hashCode(), anime.title, episode.number, 0)
            }

            // Treat both *declared* HLS (m3u8 URLs) *and* anything that actually
            // returns an `#EXTM3U` playlist as HLS, since some sources serve a
            // playlist behind a progressive-looking URL.
            val retryCount = settingsManager.getSettings().downloadRetryCount.coerceIn(0, 5)
            // A null value after the loop means the last attempt succeeded.
            var lastError: Throwable? = null
            var attempt = 0
            // There are retryCount + 1 attempts in total. With retryCount 2, the attempt counter
            // takes the values 0, 1 and 2, giving three tries.
            while (attempt <= retryCount) {
                try {
                    // Throws CancellationException at the start of each attempt if the job has
                    // been cancelled.
                    currentCoroutineContext().ensureActive()
                    // The probe costs one extra GET on every attempt whenever the URL did not
                    // already contain ".m3u8".
                    val isHls = declaredHls || fetchLooksLikeHls(streamUrl, headers)
                    output = if (isHls) {
                        downloadHls(streamUrl, targetDir, safeTitleSlug, episode.number, headers, downloadId, anime, showProgressNotification, quality)
                    } else {
                        downloadProgressive(streamUrl, targetDir, safeTitleSlug, episode.number, headers, downloadId, anime, showProgressNotification)
                    }
                    // A missing or zero-length file counts as a failed attempt and is retried like
                    // a network error.
                    if (!output!!.exists() || output!!.length() <= 0L) throw IllegalStateException("Server returned an empty file")
                    lastError = null
                    break
                } catch (ce: CancellationException) {
                    // Coroutine cancellation surfaces as this exception type on the JVM.
                    // Rethrowing it keeps cancellation from being counted as a retryable error.
                    throw ce
                } catch (t: Throwable) {
                    lastError = t
                    // output only changes when a download call returns. This therefore deletes a
                    // file that came back empty, while a call that threw leaves output as it was.
                    output?.let { if (it.exists()) it.delete() }
                    attempt++
                    if (attempt > retryCount) break
                    // Logs each retry with its attempt number against the configured maximum.
                    Log.w(TAG, "Retry $attempt/$retryCount for $downloadId after error: ${t.message}")
                    // The backoff grows linearly: 1000 ms before the second try, 2000 ms before
                    // the third, and so on.
                    delay(attempt * 1000L)
                }
            }
            // Reached after the loop either breaks on success or runs out of attempts.
            if (lastError != null || output == null) {
                throw lastError ?: IllegalStateException("Server returned an empty file")
            }

            // The size comes from the final file on disk, for example "245.3 MB".
            val sizeString = formatFileSize(output!!.length())
            // After this call the row can be found by localFileFor.
            database.downloadDao().markCompleted(downloadId, output!!.absolutePath, sizeString)
            // 100 is only ever set here, because both download loops cap their progress at 99
            // until the file has been verified.
            updateProgress(downloadId, 100)

            // Optionally fetch a subtitle alongside the video for fully-offline playback.
            val subMode = settingsManager.getSettings().downloadSubtitles
            // writeSubtitle swallows its own errors, so a subtitle problem never changes the
            // COMPLETED status.
            if (subMode != "Off" && subMode != "None") {
                writeSubtitle(downloadId, headers, targetDir, safeTitleSlug, episode.number)
            }

            // Makes the app-storage copy visible to the media scanner.
            scan(output!!)
            // Copy to the public Zenith-Anime/<show> folder when the user opted in.
            val settingsNow = settingsManager.getSettings()
            // Settings are read again here, so export options changed during the download still
            // take effect.
            if (settingsNow.downloadExportAfterFinish || settingsNow.downloadLocation == "Downloads folder") {
                // Export failure only logs and returns false; the download stays completed.
                exportToPublicFolder(output!!, safeTitleSlug)
            }
            val folderUri = settingsNow.downloadCustomFolderUri
            // The SAF copy runs independently of the public export, so both copies can be made.
            if (folderUri.isNotBlank()) copyToSafFolder(output!!, folderUri)
            // The complete notification reuses the progress notification's id and so replaces it.
            // Otherwise the ongoing progress notification is cancelled.
            if (settingsNow.downloadCompleteNotifications) {
                postCompleteNotification(downloadId.hashCode(), anime.title, episode.number)
            } else {
                cancelNotification(downloadId.hashCode())
            }

            // Record the completion in the in-app notification center too.
            database.notificationDao().insert(
                AppNotification(
                    id = "notif_${System.currentTimeMillis()}",
                    title = "Download complete",
                    message = "${anime.title} • Episode ${episode.number} saved (${sizeString})",
                    timestamp = "Just now",
                    animeThumbnail = anime.coverImage,
                    tag = "DOWNLOAD"
                )
            )

            // Toast must be shown on the main thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Episode ${episode.number} downloaded — ${output!!.name} (${sizeString})",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (ce: CancellationException) {
            // On cancellation, removes the file and notification, then rethrows so the job ends as
            // cancelled.
            output?.let { if (it.exists()) it.delete() }
            cancelNotification(downloadId.hashCode())
            throw ce
        } catch (t: Throwable) {
            Log.e(TAG, "download failed for $downloadId", t)
            output?.let { if (it.exists()) it.delete() }
            // The message, or the exception class name if there is none, becomes the reason stored
            // in the row and shown in the toast.
            fail(downloadId, t.message ?: t.javaClass.simpleName)
        } finally {
            // Runs on success, failure and cancellation alike. Only this job's own entry is
            // removed, so a replacement registered under the same id stays in the map.
            currentCoroutineContext()[Job]?.let { activeJobs.remove(downloadId, it) }
        }
    }

    /**
     * Launches a separate coroutine in scope, so the row update, progress reset, notification
     * cancel and toast run on their own. The calling code returns immediately afterwards.
     */
    private fun fail(downloadId: String, reason: String) {
        Log.w(TAG, "download $downloadId failed: $reason")
        scope.launch {
            database.downloadDao().updateProgress(downloadId, 0, STATUS_FAILED, reason)
            updateProgress(downloadId, 0)
            cancelNotification(downloadId.hashCode())
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Download failed: $reason", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ── Network helpers ──────────────────────────────────────────────────

    private fun request(url: String, headers: Map<String, String>): Request {
        val builder = Request.Builder().url(url)
        // The default user agent is used unless the map has a key spelled exactly "User-Agent". A
        // differently cased key is skipped by the loop below and does not replace the default.
        builder.header("User-Agent", headers["User-Agent"] ?: "Mozilla/5.0 (Linux; Android 15; SM-S166V) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
        headers.forEach { (k, v) ->
            if (!k.equals("User-Agent", true) && v.isNotBlank()) {
                // OkHttp throws for header names or values containing illegal characters. Such
                // headers are dropped individually without failing the request.
                try {
                    builder.header(k, v)
                } catch (_: Throwable) {
                    // Ignore headers OkHttp rejects as invalid
                }
            }
        }
        return builder.build()
    }

    /** GET probe: does this URL serve an `#EXTM3U` playlist? */
    private fun fetchLooksLikeHls(url: String, headers: Map<String, String>): Boolean {
        // Returns true without a network call when the URL already names a playlist.
        if (url.contains(".m3u8")) return true
        // Any exception, including a network error, yields false, so the download falls through to
        // the progressive path.
        return runCatching {
            httpClient.newCall(request(url, headers)).execute().use { resp ->
                val body = resp.body ?: return false
                // Only a single read of at most 64 bytes is inspected, and that read may return
                // fewer bytes than requested.
                val buf = ByteArray(64)
                val n = body.byteStream().read(buf, 0, buf.size)
                // An empty stream (n of -1 or 0) counts as not HLS.
                if (n <= 0) false else String(buf, 0, n).contains("#EXTM3U")
            }
        }.getOrDefault(false)
    }

    // ── HLS (.m3u8) — parse master, pick variant, download segments ──────

    private suspend fun downloadHls(
        m3u8Url: String,
        targetDir: File,
        safeTitleSlug: String,
        episodeNumber: Int,
        headers: Map<String, String>,
        downloadId: String,
        anime: Anime,
        showProgressNotification: Boolean,
        preferredQuality: String = ""
    ): File {
        // The root may be either a master playlist or a media playlist; HlsParser.isMaster decides
        // which.
        val rootText = fetchText(m3u8Url, headers)
        val playlistUrl: String
        val playlistText: String

        if (HlsParser.isMaster(rootText)) {
            val variants = HlsParser.variants(m3u8Url, rootText)
            // The quality passed from enqueueDownload, "1080p" by default, wins; the settings
            // quality is used only when it is blank.
            val pref = preferredQuality.ifBlank { settingsManager.getSettings().downloadQuality }
            // If pick finds no match, the first variant is used. An empty variant list throws,
            // which runDownload treats as a retryable error.
            val chosen = HlsParser.pick(variants, pref) ?: variants.first()
            playlistUrl = chosen.url
            playlistText = fetchText(playlistUrl, headers)
        } else {
            playlistUrl = m3u8Url
            playlistText = rootText
        }

        // Segment URLs are resolved against the media playlist's URL, not the master's.
        val segments = HlsParser.segments(playlistUrl, playlistText)
        // An empty segment list fails the attempt before any file is created.
        if (segments.isEmpty()) throw IllegalStateException("Playlist contained no segments")

        targetDir.mkdirs()
        // For slug "One_Piece__Film_" and episode 3, the file is "One_Piece__Film__Ep3.ts". HLS
        // output always gets the .ts extension.
        val outputFile = File(targetDir, "${safeTitleSlug}_Ep${episodeNumber}.ts")
        // Truncate any previous partial attempt.
        outputFile.delete()

        // Append mode, after the delete above, writes segments back to back in playlist order into
        // a single file.
        try {
            FileOutputStream(outputFile, true).use { out ->
                segments.forEachIndexed { index, segmentUrl ->
                    currentCoroutineContext().ensureActive()
                    // A failed segment aborts the download; a segment without a body is skipped.
                    httpClient.newCall(request(segmentUrl, headers)).execute().use { resp ->
                        if (!resp.isSuccessful) throw IllegalStateException("Segment ${index + 1} HTTP ${resp.code}")
                        // A segment with no body is skipped, but progress still advances for it.
                        val body = resp.body ?: return@use
                        body.byteStream().use { input ->
                            val buf = ByteArray(64 * 1024)
                            var read: Int
                            // Copies the segment in 64 KiB chunks, checking for cancellation between
                            // chunks.
                            while (input.read(buf).also { read = it } != -1) {
                                currentCoroutineContext().ensureActive()
                                out.write(buf, 0, read)
                            }
                        }
                    }
                    // Progress counts segments, not bytes. After segment 7 of 20, (7 * 100) / 20 = 35.
                    // The last segment gives 100, which is capped at 99.
                    val pct = ((index + 1) * 100 / segments.size).coerceIn(0, 99)
                    updateProgress(downloadId, pct)
                    // The row gets the running file size after every segment.
                    database.downloadDao().updateProgress(downloadId, pct, STATUS_DOWNLOADING, formatFileSize(outputFile.length()))
                    // Notifies on indices 0, 5, 10 and so on, plus the last segment, to limit
                    // notification updates.
                    if (showProgressNotification && (index % 5 == 0 || index == segments.size - 1)) {
                        postProgressNotification(downloadId.hashCode(), anime.title, episodeNumber, pct)
                    }
                }
            }
        } catch (t: Throwable) {
            outputFile.delete()
            throw t
        }

        Log.i(TAG, "HLS download complete: ${outputFile.name} (${segments.size} segments)")
        return outputFile
    }

    // ── Progressive single file (mp4/mkv/ts) — stream bytes to disk ──────

    private suspend fun downloadProgressive(
        url: String,
        targetDir: File,
        safeTitleSlug: String,
        episodeNumber: Int,
        headers: Map<String, String>,
        downloadId: String,
        anime: Anime,
        showProgressNotification: Boolean
    ): File {
        targetDir.mkdirs()
        // The extension comes from a substring test in this order, so a URL containing both ".ts"
        // and ".mkv" gets "ts". A URL with neither gets "mp4".
        val extension = when {
            url.contains(".ts") -> "ts"
            url.contains(".mkv") -> "mkv"
            else -> "mp4"
        }
        // outputStream() truncates any earlier file with the same name.
        val outputFile = File(targetDir, "${safeTitleSlug}_Ep${episodeNumber}.$extension")

        httpClient.newCall(request(url, headers)).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} fetching stream")
            val body = resp.body ?: throw IllegalStateException("Empty response body")
            // contentLength() is -1 when the server sends no length. In that case the percentage
            // below stays at 0 throughout.
            val total = body.contentLength()
            try {
                outputFile.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(128 * 1024)
                        var read: Int
                        var received = 0L
                        // Progress is emitted at most once every 600 ms to limit Room writes and
                        // notification updates.
                        var lastEmit = 0L
                        while (input.read(buf).also { read = it } != -1) {
                            currentCoroutineContext().ensureActive()
                            out.write(buf, 0, read)
                            received += read
                            val now = System.currentTimeMillis()
                            if (now - lastEmit > 600) {
                                lastEmit = now
                                // For example, 50 MB received out of 200 MB gives 25. The value is
                                // capped at 99 until runDownload verifies the file.
                                val pct = if (total > 0) (received * 100 / total).toInt().coerceIn(0, 99) else 0
                                updateProgress(downloadId, pct)
                                database.downloadDao().updateProgress(downloadId, pct, STATUS_DOWNLOADING, formatFileSize(received))
                                if (showProgressNotification) postProgressNotification(downloadId.hashCode(), anime.title, episodeNumber, pct)
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                outputFile.delete()
                throw t
            }
        }
        return outputFile
    }

    @Throws(IOException::class)
    private fun fetchText(url: String, headers: Map<String, String>): String =
        httpClient.newCall(request(url, headers)).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code} fetching playlist")
            // Reads the entire body into memory as a string; this is only used for playlists and
            // subtitles.
            resp.body?.string() ?: throw IllegalStateException("Empty playlist")
        }

    /**
     * Fetch the remembered subtitle alongside the video so the offline player can show it
     * with no network. Best-effort — never fails the episode.
     */
    private fun writeSubtitle(
        downloadId: String,
        headers: Map<String, String>,
        targetDir: File,
        safeTitleSlug: String,
        episodeNumber: Int
    ) {
        // runCatching is inline, so the early return exits writeSubtitle when no track is cached.
        // Any fetch or write error is only logged.
        runCatching {
            val track = SUBTITLE_CACHE[downloadId] ?: return
            val raw = fetchText(track.url, headers)
            val delay = settingsManager.getSettings().subtitleDelayMs
            val body = shiftCues(raw, delay)
            // Uses the same base name as the video with a .vtt extension. This is the exact name
            // subtitleSidecarFor looks for first.
            val file = File(targetDir, "${safeTitleSlug}_Ep${episodeNumber}.vtt")
            file.writeText(body)
            Log.i(TAG, "subtitle saved for $downloadId")
        }.onFailure { Log.w(TAG, "subtitle save skipped: ${it.message}") }
    }

    /**
     * Shift every cue timestamp by [offsetMs], the user-configured subtitle delay. Only
     * `HH:MM:SS.mmm` (or `,mmm`) tokens are touched, they are written back with a `.`
     * separator, and times clamp at zero. No-op when the offset is 0.
     */
    private fun shiftCues(body: String, offsetMs: Int): String {
        // With a zero offset the body is returned unchanged, so comma separators are kept in that
        // case.
        if (offsetMs == 0) return body
        // Matches exactly two-digit hours, minutes and seconds followed by three-digit
        // milliseconds.
        val timeRe = Regex("""(\d{2}):(\d{2}):(\d{2})[.,](\d{3})""")
        return timeRe.replace(body) { m ->
            val h = m.groupValues[1].toInt(); val mi = m.groupValues[2].toInt()
            val s = m.groupValues[3].toInt(); val ms = m.groupValues[4].toInt()
            // For example, "01:02:03,456" shifted by +1000 gives 3724456 ms, which is written as
            // "01:02:04.456". "00:00:01.500" shifted by -2000 gives -500, which clamps to
            // "00:00:00.000".
            var total = (h * 3600 + mi * 60 + s) * 1000 + ms + offsetMs
            if (total < 0) total = 0
            val nh = total / 3_600_000; total %= 3_600_000
            val nm = total / 60_000; total %= 60_000
            val ns = total / 1_000; val nms = total % 1_000
            "%02d:%02d:%02d.%03d".format(Locale.US, nh, nm, ns, nms)
        }
    }

    // ── Public "Zenith-Anime" export (MediaStore) ──

    /**
     * Copies [file] into the public `Movies/Zenith-Anime/<show>/` collection using
     * [MediaStore], or into `Downloads/Zenith-Anime/<show>/` when no MediaStore entry
     * could be created. Returns `true` on success.
     */
    fun exportToPublicFolder(file: File, safeTitle: String): Boolean = runCatching {
        // From API 29 the primary external volume is addressed explicitly.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            // Anything that is not .ts, including .mkv, is labelled video/mp4.
            put(MediaStore.Video.Media.MIME_TYPE, if (file.extension == "ts") "video/mp2t" else "video/mp4")
            put(
                MediaStore.Video.Media.RELATIVE_PATH,
                "Movies/Zenith-Anime/$safeTitle"
            )
        }
        // insert returns null when no entry can be created, and is skipped before API 29; either
        // leads to the Downloads-folder copy below.
        val itemUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.insert(collection, values)
        } else null
        if (itemUri != null) {
            // If openOutputStream returns null, nothing is copied and the method returns false.
            (context.contentResolver.openOutputStream(itemUri) ?: return@runCatching false).use { out ->
                file.inputStream().use { it.copyTo(out) }
            }
            return@runCatching true
        }
        // Fallback when the MediaStore insert returns no URI.
        val legacy = java.io.File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "Zenith-Anime/$safeTitle"
        ).also { it.mkdirs() }
        val dest = java.io.File(legacy, file.name)
        // An existing file with the same name is overwritten.
        file.copyTo(dest, overwrite = true)
        scan(dest)
        true
    }.getOrElse {
        // Any exception from either path is logged and reported as false.
        Log.w(TAG, "export failed: ${it.message}"); false
    }

    /**
     * Copies [file] into a user-picked SAF tree folder ([treeUri]) via [DocumentsContract].
     * No legacy permissions — uses URI grants.
     */
    fun copyToSafFolder(file: File, treeUri: String): Boolean = runCatching {
        val uri = Uri.parse(treeUri)
        // The parent folder's document URI is built from the tree URI's own document id.
        val docId = DocumentsContract.getTreeDocumentId(uri)
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId)
        // A null result from createDocument makes the method return false.
        val newDoc = DocumentsContract.createDocument(
            context.contentResolver,
            parentUri,
            if (file.extension == "ts") "video/mp2t" else "video/mp4",
            file.name
        ) ?: return@runCatching false
        (context.contentResolver.openOutputStream(newDoc) ?: return@runCatching false).use { out ->
            file.inputStream().use { it.copyTo(out) }
        }
        true
    }.getOrElse { Log.w(TAG, "SAF copy failed: ${it.message}"); false }

    /** Root directory for all offline files. */
    private fun appDownloadDirectory(): File {
        // Falls back to internal filesDir when external app storage is unavailable.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        return File(base, "Zenith-Anime")
    }

    /** Per-anime directory for a slugged title. */
    private fun targetDirectory(safeTitleSlug: String): File =
        File(appDownloadDirectory(), safeTitleSlug)

    /**
     * Cancels every active download and removes the on-disk download folder with
     * all anime folders in it.
     */
    fun clearAllDownloadFiles() {
        // toList() takes a snapshot, so removing entries while looping does not disturb the
        // iteration.
        for (id in activeJobs.keys.toList()) {
            activeJobs.remove(id)?.cancel()
            cancelNotification(id.hashCode())
        }
        // Only jobs, notifications, the progress map and the files are cleared here. The
        // DownloadItem rows in Room are not touched by this method.
        _downloadProgress.value = emptyMap()
        runCatching {
            val dir = appDownloadDirectory()
            if (dir.exists()) dir.deleteRecursively()
        }.onFailure { Log.w(TAG, "clearAllDownloadFiles failed: ${it.message}") }
    }

    /**
     * Scan errors are swallowed, and no completion callback is passed.
     */
    private fun scan(file: File) {
        runCatching {
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                arrayOf(if (file.extension == "ts") "video/mp2t" else "video/mp4"),
                null
            )
        }
    }

    /**
     * update retries its compare-and-set until it succeeds, so concurrent downloads can report
     * progress without losing each other's entries.
     */
    private fun updateProgress(id: String, pct: Int) {
        _downloadProgress.update { current -> current + (id to pct) }
    }

    /**
     * Cancels the job, then deletes the video and its subtitle sidecar, the Room row, the progress
     * entry and the notification.
     */
    suspend fun deleteDownload(id: String) {
        withContext(Dispatchers.IO) {
            activeJobs.remove(id)?.cancel()
            // The row is read before it is deleted, because both the file path and the sidecar
            // lookup depend on it.
            val item = database.downloadDao().getDownloadById(id)
            if (item != null && item.filePath.isNotBlank()) {
                val f = File(item.filePath)
                if (f.exists()) f.delete()
            }
            // Remove the offline subtitle sidecar too.
            item?.let { subtitleSidecarFor(it)?.delete() }
            database.downloadDao().deleteDownload(id)
            _downloadProgress.update { current -> current - id }
            cancelNotification(id.hashCode())
        }
    }

    /**
     * Silent removal of the given episode's completed download (if any): deletes the files and
     * the row. Unlike deleteDownload, it does not cancel a running job or remove the progress
     * entry. Returns whether a download was removed.
     */
    suspend fun deleteByEpisode(animeId: String, episodeNumber: Int): Boolean {
        val id = "${animeId}_$episodeNumber"
        val item = database.downloadDao().getDownloadById(id) ?: return false
        // Queued, running and failed downloads are left alone.
        if (item.status != STATUS_COMPLETED) return false
        withContext(Dispatchers.IO) {
            if (item.filePath.isNotBlank()) {
                val f = File(item.filePath)
                if (f.exists()) f.delete()
            }
            subtitleSidecarFor(item)?.delete()
            database.downloadDao().deleteDownload(id)
        }
        // Rebuilds the downloadId string so the hash matches the notification id used while
        // downloading.
        cancelNotification("${animeId}_${episodeNumber}".hashCode())
        return true
    }

    /**
     * Returns the absolute on-disk path of the locally-saved file for an episode,
     * or null if it isn't downloaded. Used by the player to play offline.
     */
    suspend fun localFileFor(animeId: String, episodeNumber: Int): String? {
        // Requires COMPLETED status, a non-blank path, and an existing non-empty file; otherwise
        // it returns null, so a deleted or zero-length file gives null even though the record
        // says COMPLETED.
        return withContext(Dispatchers.IO) {
            database.downloadDao()
                .getDownloadById("${animeId}_$episodeNumber")
                ?.takeIf { it.status == STATUS_COMPLETED && it.filePath.isNotBlank() }
                ?.let { File(it.filePath) }
                ?.takeIf { it.exists() && it.length() > 0 }
                ?.absolutePath
        }
    }

    /**
     * Returns the absolute on-disk path of a non-empty subtitle sidecar for a completed
     * episode download, or null if there is none.
     */
    suspend fun localSubtitleFor(animeId: String, episodeNumber: Int): String? {
        return withContext(Dispatchers.IO) {
            val item = database.downloadDao()
                .getDownloadById("${animeId}_${episodeNumber}")
                ?.takeIf { it.status == STATUS_COMPLETED }
                ?: return@withContext null
            subtitleSidecarFor(item)
                ?.takeIf { it.length() > 0 }
                ?.absolutePath
        }
    }

    /**
     * Finds the `.vtt` sidecar in the video's folder: the exact `<slug>_Ep<n>.vtt` name
     * first, otherwise any `.vtt` file carrying the same `_Ep<n>.` episode marker.
     */
    private fun subtitleSidecarFor(item: DownloadItem): File? {
        // The sidecar is searched for in the video's own folder, so a row without a path has none.
        if (item.filePath.isBlank()) return null
        val dir = File(item.filePath).parentFile?.takeIf { it.isDirectory } ?: return null
        // This must match the slug rule in enqueueDownload, applied to the title stored in the
        // row.
        val slug = item.animeTitle.replace(Regex("[^a-zA-Z0-9.-]"), "_").take(40)
        val exact = File(dir, "${slug}_Ep${item.episodeNumber}.vtt")
        if (exact.isFile) return exact

        // Fallback: any .vtt file with the same episode marker.
        val marker = "_Ep${item.episodeNumber}."
        // The trailing dot in the marker keeps episode 1 ("_Ep1.") from matching "Show_Ep10.vtt".
        // The order of listFiles() is unspecified, so with several matches any one may be
        // returned.
        return dir.listFiles()?.firstOrNull { f ->
            f.isFile && f.name.endsWith(".vtt", ignoreCase = true) && f.name.contains(marker)
        }
    }

    // ── Notifications (silent — progress ticks don't beep) ───────────────

    private fun postProgressNotification(notifId: Int, title: String, epNumber: Int, progress: Int) {
        // Any exception while posting, such as a missing notification permission, is swallowed.
        kotlin.runCatching {
            // The low-importance channel, together with setOnlyAlertOnce and setSilent, keeps
            // repeated progress updates quiet.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(com.example.R.drawable.ic_zenith_logo)
                .setContentTitle("Downloading: $title")
                .setContentText("Episode $epNumber • $progress%")
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)

            @Suppress("MissingPermission")
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        }
    }

    private fun postCompleteNotification(notifId: Int, title: String, epNumber: Int) {
        kotlin.runCatching {
            // The sound setting chooses both the channel and the builder's silence flag.
            val playSound = settingsManager.getSettings().downloadNotificationsSound
            val activeChannel = if (playSound) CHANNEL_SOUND_ID else CHANNEL_ID
            val builder = NotificationCompat.Builder(context, activeChannel)
                .setSmallIcon(com.example.R.drawable.ic_zenith_logo)
                .setContentTitle("Download complete")
                .setContentText("$title • Episode $epNumber is ready to watch offline")
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSilent(!playSound)
                .setPriority(if (playSound) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_LOW)

            // DEFAULT_SOUND only takes effect on versions older than API 26; on newer versions the
            // channel's importance governs sound.
            if (playSound) {
                builder.setDefaults(android.app.Notification.DEFAULT_SOUND)
            }

            @Suppress("MissingPermission")
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        }
    }

    private fun cancelNotification(notifId: Int) {
        // Cancelling an id with no posted notification has no effect.
        kotlin.runCatching {
            @Suppress("MissingPermission")
            NotificationManagerCompat.from(context).cancel(notifId)
        }
    }

    /**
     * Uses binary units: 5,242,880 bytes gives "5.0 MB". The switch to GB happens at 1000 MB, so
     * 1,048,576,000 bytes gives "0.98 GB". Zero or negative sizes give "0 MB".
     */
    private fun formatFileSize(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        val mb = bytes / 1048576.0
        return if (mb >= 1000) {
            String.format(Locale.US, "%.2f GB", mb / 1024.0)
        } else {
            String.format(Locale.US, "%.1f MB", mb)
        }
    }
}
