/*
 * Sends watching status through DiscordRpcService to a local webhook started by
 * DiscordWebhookStub. It checks the embed text, and checks that nothing arrives when the feature
 * is off or the URL is not the webhook's.
 */
package com.example.data.sync

import com.example.data.model.AppSettings
import com.example.stubs.DiscordWebhookStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The watching-status post to a Discord webhook stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiscordRpcServiceTest {

    @Test
    fun presencePostReachesWebhookOnlyWhenEnabled() = runBlocking {
        val webhook = DiscordWebhookStub().start()
        try {
            val service = DiscordRpcService()
            val on = AppSettings(discordRpcEnabled = true, discordWebhookUrl = webhook.webhookUrl)
            assertTrue(service.updatePresence("Stardust Wanderer", 3, 1380, 1500, "https://img/cover.jpg", on))
            val embed = webhook.received.single().getJSONArray("embeds").getJSONObject(0)
            assertEquals("Watching Stardust Wanderer", embed.getString("title"))
            // 1500 minus 1380 leaves 120 seconds, shown as 02:00 remaining.
            assertEquals("Episode 3 (02:00 remaining)", embed.getString("description"))

            assertFalse(service.updatePresence("Stardust Wanderer", 3, 1400, 1500, "", on.copy(discordRpcEnabled = false)))
            assertFalse(service.updatePresence("Stardust Wanderer", 3, 1400, 1500, "", on.copy(discordWebhookUrl = webhook.webhookUrl + "0")))
            // The count stays at one, so neither of the two calls that returned false was recorded
            // by the webhook.
            assertEquals(1, webhook.received.size)
        } finally {
            webhook.stop()
        }
    }
}
