/*
 * Checks that AnimatedSplashScreen shows its logo and calls onSplashFinished by itself. With
 * auto-advance off, the test moves the clock: after 500 ms the callback must not have run, and
 * after two more seconds it must have.
 */
package com.example.ui.splash

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.example.ui.theme.MyApplicationTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launch splash shows the logo and reports by itself that it has finished. */
@RunWith(RobolectricTestRunner::class)
class AnimatedSplashScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsTheLogoThenCallsBack() {
        var finished = false
        // Freezing the clock stops the animation from running ahead of the first check.
        compose.mainClock.autoAdvance = false
        compose.setContent { MyApplicationTheme { AnimatedSplashScreen(onSplashFinished = { finished = true }) } }
        compose.onNodeWithContentDescription("Zenith Anime Logo").assertExists()
        compose.mainClock.advanceTimeBy(500)
        check(!finished)
        compose.mainClock.advanceTimeBy(2000)
        compose.waitUntil(2000) { finished }
    }
}
