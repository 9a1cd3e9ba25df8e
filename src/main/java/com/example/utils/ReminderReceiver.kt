/*
 * Airing reminders. scheduleAiringReminder arms an exact AlarmManager alarm the "remind me early"
 * lead time before an episode airs, and cancelAiringReminder removes it; both build the same
 * PendingIntent from the anime id, since reminders are kept per anime. When the alarm fires,
 * onReceive posts a system notification that opens the episode through the app's deep link and
 * records the in-app notification through AiringReminderAction, unless airing notifications are
 * switched off.
 */
package com.example.utils

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.data.local.SettingsManager
import com.example.data.model.AiringScheduleItem
import com.example.data.model.Anime
import com.example.data.repository.AnimeRepository
import com.example.data.util.ShareUtils
import com.example.ui.schedule.AiringReminderAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val repository = AnimeRepository(context)
        val settings = repository.settingsManager.settings
        if (!settings.airingNotifications) return
        val animeId = intent.getStringExtra(EXTRA_ANIME_ID) ?: return
        val anime = Anime(
            id = animeId,
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            englishTitle = intent.getStringExtra(EXTRA_ENGLISH_TITLE).orEmpty(),
            romajiTitle = intent.getStringExtra(EXTRA_ROMAJI_TITLE).orEmpty(),
            nativeTitle = intent.getStringExtra(EXTRA_NATIVE_TITLE).orEmpty(),
            coverImage = intent.getStringExtra(EXTRA_COVER).orEmpty(),
            bannerImage = "",
            synopsis = ""
        )
        val episode = intent.getIntExtra(EXTRA_EPISODE, 1)
        val airingAt = intent.getLongExtra(EXTRA_AIRING_AT, 0L)
        val item = AiringScheduleItem(0, airingAt, 0L, episode, anime)
        val title = anime.displayTitle(settings.titleLanguagePreference)
        // Minutes left when the alarm fires, read like the timeline's badge, for example "Airs in 15m".
        val minutesLeft = ((airingAt - System.currentTimeMillis() / 1000L) / 60L).coerceAtLeast(0L)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(ShareUtils.buildAppDeepLink(animeId, episode))).setPackage(context.packageName)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(com.example.R.drawable.ic_zenith_logo)
            .setContentTitle(title)
            .setContentText("Episode $episode airs in $minutesLeft min")
            .setContentIntent(PendingIntent.getActivity(context, requestCode(animeId), open, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
        @Suppress("MissingPermission")
        NotificationManagerCompat.from(context).notify(requestCode(animeId), builder.build())

        // The in-app record is a database write, so the broadcast is kept alive until it is done.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AiringReminderAction(repository, item, settings, "Airs in ${minutesLeft}m")()
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "zenith_airing_channel"
        private const val CHANNEL_NAME = "Zenith Anime Airing Reminders"
        private const val EXTRA_ANIME_ID = "anime_id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ENGLISH_TITLE = "english_title"
        private const val EXTRA_ROMAJI_TITLE = "romaji_title"
        private const val EXTRA_NATIVE_TITLE = "native_title"
        private const val EXTRA_COVER = "cover"
        private const val EXTRA_EPISODE = "episode"
        private const val EXTRA_AIRING_AT = "airing_at"

        private fun requestCode(animeId: String) = animeId.hashCode()

        /**
         * Arms the alarm notificationLeadMinutes before [item] airs; a later call for the same anime
         * replaces it.
         */
        fun scheduleAiringReminder(context: Context, item: AiringScheduleItem) {
            val lead = SettingsManager(context).settings.notificationLeadMinutes
            val intent = Intent(context, ReminderReceiver::class.java)
                .putExtra(EXTRA_ANIME_ID, item.anime.id)
                .putExtra(EXTRA_TITLE, item.anime.title)
                .putExtra(EXTRA_ENGLISH_TITLE, item.anime.englishTitle)
                .putExtra(EXTRA_ROMAJI_TITLE, item.anime.romajiTitle)
                .putExtra(EXTRA_NATIVE_TITLE, item.anime.nativeTitle)
                .putExtra(EXTRA_COVER, item.anime.coverImage)
                .putExtra(EXTRA_EPISODE, item.episode)
                .putExtra(EXTRA_AIRING_AT, item.airingAt)
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode(item.anime.id), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val triggerAt = item.airingAt * 1000L - lead * 60_000L
            // The row has asked for the exact-alarm permission before calling this.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }

        /** Removes the anime's armed alarm, if there is one. */
        fun cancelAiringReminder(context: Context, item: AiringScheduleItem) {
            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCode(item.anime.id), Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            ) ?: return
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }
}
