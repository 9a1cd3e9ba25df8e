/*
 * Each constant carries its own display title and subtitle, and declaration order fixes the
 * ordinal and the order of entries.
 */
package com.example.ui.home

enum class HomeCollectionSection(val title: String, val subtitle: String) {
    TRENDING("Top 10 Trending This Week", "Highest momentum and trending releases right now"),
    TOP_RATED("Top Rated Masterpieces", "Critically acclaimed series rated 8.0 and above"),
    POPULAR("Popular Anime Catalog", "Complete catalog of fan-favorite anime series")
}
