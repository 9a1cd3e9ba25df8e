/*
 * Builds a two-tab Material TabRow whose click handlers are DetailTabSelector instances, each
 * holding a tab index and the shared MutableIntState. Clicking a tab must write its index into
 * that state. A Text shows the state, so the change is observed through recomposition rather than
 * by reading the state object.
 */
package com.example.ui.details

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The details screen's tab click action, driven through a real Compose tab row. */
@RunWith(RobolectricTestRunner::class)
class DetailTabSelectorTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun clickingATabSelectsIt() {
        compose.setContent {
            val selected = remember { mutableIntStateOf(0) }
            Column {
                TabRow(selectedTabIndex = selected.intValue) {
                    // DetailTabSelector(i, selected) is passed directly as Tab's onClick, so it
                    // must be callable with no arguments.
                    listOf("Episodes", "Reviews").forEachIndexed { i, label ->
                        Tab(selected = selected.intValue == i, onClick = DetailTabSelector(i, selected), text = { Text(label) })
                    }
                }
                Text("Showing ${selected.intValue}")
            }
        }
        // The index starts at 0, and clicking Reviews, at index 1, must change it.
        compose.onNodeWithText("Showing 0").assertExists()
        compose.onNodeWithText("Reviews").performClick()
        compose.onNodeWithText("Showing 1").assertExists()
    }
}
