/*
 * Checks that links built by ShareUtils parse back to the same DeepLinkTarget. It also checks that
 * parseDeepLinkUri accepts the app schemes, the web host in path or fragment form and two
 * catalogue sites, and returns null for anything else. Robolectric supplies a working
 * android.net.Uri for these JVM tests.
 */
package com.example.data.util

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Share links round-trip through parseDeepLinkUri, and every accepted link shape resolves. */
@RunWith(RobolectricTestRunner::class)
class ShareUtilsTest {
    private fun parse(link: String) = ShareUtils.parseDeepLinkUri(Uri.parse(link))

    @Test
    fun builtLinksParseBackToTheirTarget() {
        // Runs both with and without an episode. The padded id " 21 " shows that building trims
        // the id before it goes into the link.
        for (ep in listOf(null, 3)) {
            val target = DeepLinkTarget("21", ep)
            assertEquals(target, parse(ShareUtils.buildShareWebUrl(" 21 ", ep)))
            assertEquals(target, parse(ShareUtils.buildAppDeepLink(" 21 ", ep)))
        }
        // a non-positive episode gives the details link
        assertEquals(DeepLinkTarget("21"), parse(ShareUtils.buildAppDeepLink("21", 0)))
    }

    @Test
    fun acceptedShapesAndRejections() {
        // A watch link without an episode resumes at episode 1, and a details or bare-id link
        // carries no episode. The episode comes from ?ep=, ?episode= or the path segment after the
        // id, and ids from the second catalogue site gain the mal_ prefix.
        val cases = mapOf(
            "zenith://watch/5?ep=4" to DeepLinkTarget("5", 4),
            "zenithanime://watch/5" to DeepLinkTarget("5", 1),
            "zenithanime://details/5" to DeepLinkTarget("5"),
            "zenithanime://77" to DeepLinkTarget("77"),
            "https://zenith-anime.example/#/watch/abc/2" to DeepLinkTarget("abc", 2),
            "https://zenith-anime.example/watch/abc/x?episode=6" to DeepLinkTarget("abc", 6),
            "https://zenith-anime.example/details/abc" to DeepLinkTarget("abc"),
            "https://anilist.co/anime/154587/Title" to DeepLinkTarget("154587"),
            "https://myanimelist.net/anime/52991?ep=2" to DeepLinkTarget("mal_52991", 2),
        )
        cases.forEach { (link, target) -> assertEquals(link, target, parse(link)) }
        // Rejected: a non-numeric id on the catalogue path, an unknown host, and an app link
        // naming settings instead of an id.
        listOf("https://anilist.co/anime/abc", "https://example.org/news/1", "zenithanime://settings")
            .forEach { assertNull(it, parse(it)) }
        assertNull(ShareUtils.parseDeepLink(null))
    }
}
