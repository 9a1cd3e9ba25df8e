/*
 * Renders the library settings page by reading the current settings snapshot from the repository
 * and laying out five sections of switches, sliders and choice rows. Each control shows one field
 * of that snapshot. On change, it calls settingsManager.update with a lambda that copies the
 * current settings with only that field replaced. A new value reaches the screen only when
 * repository.settings emits again, which recomposes it, so no local UI state is kept. Sliders work
 * in floats, and their values are turned back into whole numbers with roundToInt before being
 * stored.
 */
package com.example.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.data.repository.AnimeRepository
import com.example.data.util.LibrarySort
import kotlin.math.roundToInt

/**
 * The modifier is applied only to the outer scaffold, and onBackClick is passed through unchanged.
 */
@Composable
fun LibrarySettingsScreen(
    repository: AnimeRepository,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Until the settings stream emits, the screen is drawn from settingsManager.settings read
    // directly, so the first frame already shows stored values. Because of the by delegate, every
    // later read of settings in this function sees the latest collected value.
    val settings by repository.settings.collectAsState(initial = repository.settingsManager.settings)

    SettingsScaffold(
        title = "Library & Series",
        subtitle = "How your anime are grouped and labelled",
        onBackClick = onBackClick,
        modifier = modifier
    ) {
        SettingsSection(title = "CONTINUE WATCHING") {
            // The new boolean arrives as it and is copied straight into the field. The update
            // lambda names its own parameter s so that it still refers to the switch value rather
            // than the settings object.
            SettingSwitchRow(
                title = "One card per anime",
                subtitle = "Show one card per anime instead of one card per episode",
                checked = settings.continueWatchingOneCard,
                onCheckedChange = {
                    repository.settingsManager.update { s -> s.copy(continueWatchingOneCard = it) }
                }
            )

            SettingsDivider()

            // The limit is an Int stored in a float slider. Dragging to 12.6 stores 13 and shows
            // the label "13", and roundToInt sends ties upward, so 12.5 also becomes 13. The 5 to
            // 50 range only bounds the slider, because the value is not clamped here before being
            // stored.
            SettingSliderRow(
                title = "Shows to show",
                value = settings.continueWatchingLimit.toFloat(),
                valueRange = 5f..50f,
                valueLabel = { it.roundToInt().toString() },
                onValueChange = {
                    repository.settingsManager.update { s -> s.copy(continueWatchingLimit = it.roundToInt()) }
                },
                subtitle = "How many series appear in the Continue Watching row"
            )

            SettingsDivider()

            SettingSwitchRow(
                title = "Preview next episode",
                subtitle = "Preview the next episode on the Continue Watching card",
                checked = settings.continueWatchingShowNextEpisode,
                onCheckedChange = {
                    repository.settingsManager.update { s -> s.copy(continueWatchingShowNextEpisode = it) }
                }
            )
        }

        SettingsSection(title = "EPISODES AND SORTING") {
            // The chosen option text itself is what gets stored, so renaming "Cards", "Numbers" or
            // "Grid" here changes the persisted value and stops it from equalling values saved
            // under the old text.
            SettingChoiceRow(
                title = "Episode style",
                selectedValue = settings.episodeLayout,
                options = listOf("Cards", "Numbers", "Grid"),
                onOptionSelect = {
                    repository.settingsManager.update { s -> s.copy(episodeLayout = it) }
                },
                description = "Cards show a thumbnail per episode, Numbers are compact chips, Grid lays episodes out three per row"
            )

            SettingsDivider()

            // The options come from LibrarySort.ALL, and the picked entry is written as it is into
            // librarySortOrder.
            SettingChoiceRow(
                title = "Sort order",
                selectedValue = settings.librarySortOrder,
                options = LibrarySort.ALL,
                onOptionSelect = {
                    repository.settingsManager.update { s -> s.copy(librarySortOrder = it) }
                },
                description = "Order used for My List, watchlist and completed anime"
            )

            SettingsDivider()

            SettingSwitchRow(
                title = "Show episode layout hint",
                subtitle = "Briefly explain the active episode style above the list",
                checked = settings.showEpisodeLayoutHint,
                onCheckedChange = {
                    repository.settingsManager.update { s -> s.copy(showEpisodeLayoutHint = it) }
                }
            )
        }

        SettingsSection(title = "SEASONS AND NAMING") {
            // As with the other choice rows, the literal "English" or "Japanese" string is what
            // lands in titleLanguagePreference.
            SettingChoiceRow(
                title = "Anime title language",
                selectedValue = settings.titleLanguagePreference,
                options = listOf("English", "Japanese"),
                onOptionSelect = {
                    repository.settingsManager.update { s -> s.copy(titleLanguagePreference = it) }
                },
                description = "Choose whether anime titles display in English or Japanese (Romaji)"
            )

            SettingsDivider()

            // This switch and the Adaptation switch below write separate fields, so each update
            // leaves the other untouched.
            SettingSwitchRow(
                title = "Friendly season names",
                subtitle = "Say Season 1, Season 2 instead of AniList words like Adaptation or Sequel",
                checked = settings.friendlySeasonLabels,
                onCheckedChange = {
                    repository.settingsManager.update { s -> s.copy(friendlySeasonLabels = it) }
                }
            )

            SettingsDivider()

            // The stored value is the exact text "Season" or "Part".
            SettingChoiceRow(
                title = "Season label style",
                selectedValue = settings.seasonLabelStyle,
                options = listOf("Season", "Part"),
                onOptionSelect = {
                    repository.settingsManager.update { s -> s.copy(seasonLabelStyle = it) }
                },
                description = "How sequels are numbered for a series"
            )

            SettingsDivider()

            SettingSwitchRow(
                title = "Never say Adaptation",
                subtitle = "Never show the raw word Adaptation anywhere",
                checked = settings.hideAdaptationLabel,
                onCheckedChange = {
                    repository.settingsManager.update { s -> s.copy(hideAdaptationLabel = it) }
                }
            )
        }

        SettingsSection(title = "WATCH PROGRESS") {
            // The threshold is a whole percentage kept between 50 and 100 by the slider. For
            // example, 87.4 stores 87 and shows "87%", while 87.5 rounds up to 88.
            SettingSliderRow(
                title = "Mark as watched at",
                value = settings.markWatchedThresholdPercent.toFloat(),
                valueRange = 50f..100f,
                valueLabel = { "${it.roundToInt()}%" },
                onValueChange = {
                    repository.settingsManager.update { s -> s.copy(markWatchedThresholdPercent = it.roundToInt()) }
                },
                subtitle = "Percentage of an episode watched before it counts as finished"
            )

            SettingsDivider()

            SettingSwitchRow(
                title = "Add to My List when I start watching",
                subtitle = "Add an anime to My List as soon as you start watching it",
                checked = settings.autoAddToMyListOnWatch,
                onCheckedChange = {
                    repository.settingsManager.update { s -> s.copy(autoAddToMyListOnWatch = it) }
                }
            )

            SettingsDivider()

            SettingSwitchRow(
                title = "Blur unseen episode covers",
                subtitle = "Blur covers of episodes you have not reached yet",
                checked = settings.spoilerBlurCovers,
                onCheckedChange = {
                    repository.settingsManager.update { s -> s.copy(spoilerBlurCovers = it) }
                }
            )
        }

        SettingsSection(title = "CONTENT & MATURITY") {
            // One of the three literal labels is stored in adultContentFilter as it is, so any
            // code matching on this setting compares against these exact strings.
            SettingChoiceRow(
                title = "Adult & 18+ search filter",
                selectedValue = settings.adultContentFilter,
                options = listOf("SFW Only", "Include 18+", "18+ Only"),
                onOptionSelect = {
                    repository.settingsManager.update { s -> s.copy(adultContentFilter = it) }
                },
                description = "Control whether 18+ / Hentai / Adult anime are shown in Search alongside Ecchi & standard anime"
            )
        }
    }
}
