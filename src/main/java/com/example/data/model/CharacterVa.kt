/*
 * Pairs one character with a voice actor, and the actor fields default to empty strings.
 */
package com.example.data.model

data class CharacterVa(
    val id: String,
    val characterName: String,
    val characterImage: String,
    val role: String = "MAIN",
    val vaName: String = "",
    val vaImage: String = "",
    val vaLanguage: String = "Japanese"
)
