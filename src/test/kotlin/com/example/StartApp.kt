/*
 * The start command (README): launches the real MainActivity under Robolectric, the app's host here,
 * with the stand-ins for the outside servers running on loopback, lets the splash finish and the screen
 * settle, and prints the text the screen shows. `-Dlink=<uri>` delivers a link as a VIEW intent, the way
 * Android starts the app from one. Where Robolectric's native graphics load it also writes the screen to
 * target/screen.png. Surefire runs only *Test classes by default, so this runs only when named.
 */
package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.AvatarStub
import com.example.stubs.CatalogStub
import com.example.stubs.StreamHostsStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // Effects run on the main thread, as the app's own Recomposer runs them.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    @Test
    fun start() {
        val catalog = CatalogStub.start()
        val hosts = StreamHostsStub().start()
        val avatars = AvatarStub.start()
        try {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            System.getProperty("link")?.takeIf { it.isNotBlank() }?.let {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
            }
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                // The splash runs for about two seconds; the catalogue fill and screen loads follow.
                repeat(12) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                    Thread.sleep(500)
                }
                // The splash's exit waits on its animation clock: let time pass until its centred logo
                // is gone (a link start shows none), as MainActivityTest does.
                compose.waitUntil(15_000) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    compose.onAllNodesWithContentDescription("Zenith Anime Logo").fetchSemanticsNodes()
                        .none { it.boundsInRoot.top > 200f }
                }
                compose.waitForIdle()
                println("---- screen ----")
                printTexts(compose.onRoot().fetchSemanticsNode())
                println("---- end ----")
                runCatching {
                    val png = File("target/screen.png")
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bitmap))
                        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    println("screen written to ${png.absolutePath}")
                }.onFailure { println("no screen image: $it") }
            }
        } finally {
            avatars.stop()
            hosts.stop()
            catalog.stop()
        }
    }

    /** Each node's text and content description, depth-first, indented by depth. */
    private fun printTexts(node: SemanticsNode, depth: Int = 0) {
        val words = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        if (words.isNotEmpty()) println("  ".repeat(depth) + words.joinToString(" "))
        node.children.forEach { printTexts(it, if (words.isNotEmpty()) depth + 1 else depth) }
    }
}
