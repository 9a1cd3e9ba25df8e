/*
 * Describes an anime related to another one; unless given, it is not current, has an empty label
 * and season zero.
 */
package com.example.data.model

data class AnimeRelation(
    val id: String,
    val title: String,
    val coverImage: String,
    val relationType: String,
    val format: String,
    val isCurrent: Boolean = false,
    val friendlyLabel: String = "",
    val seasonNumber: Int = 0
)
