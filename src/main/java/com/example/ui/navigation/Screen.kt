/*
 * Each destination is a singleton holding a route pattern. Parameterized ones use brace
 * placeholders, and their createRoute fills those segments in the same order to build a concrete
 * path.
 */
package com.example.ui.navigation

// Destination Routes
sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Search : Screen("search")
    object Schedule : Screen("schedule")
    object Notifications : Screen("notifications")
    object MyList : Screen("my_list")
    object Profile : Screen("profile")

    object Details : Screen("details/{animeId}") {
        /**
         * createRoute("42") yields "details/42", which the pattern matches with animeId bound to
         * 42.
         */
        fun createRoute(animeId: String) = "details/$animeId"
    }

    object Player : Screen("player/{animeId}/{episodeNumber}/{language}") {
        /**
         * language defaults to "sub", so createRoute("7", 3) yields "player/7/3/sub", filling all
         * three placeholders in pattern order.
         */
        fun createRoute(animeId: String, episodeNumber: Int, language: String = "sub") =
            "player/$animeId/$episodeNumber/$language"
    }

    object SettingsHub : Screen("settings_hub")
    object PlayerSettings : Screen("player_settings")
    object SubtitleSettings : Screen("subtitle_settings")
    object CustomizationPlayground : Screen("customization_playground")
    object NotificationSettings : Screen("notification_settings")
    object ConfirmationsSettings : Screen("confirmations_settings")
    object DownloadSettings : Screen("download_settings")
    object UsageStats : Screen("usage_stats")
    object LibrarySettings : Screen("library_settings")
    object Download : Screen("download")
    object MalSync : Screen("mal_sync")
}
