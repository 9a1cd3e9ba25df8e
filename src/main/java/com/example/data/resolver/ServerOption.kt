/*
 * Describes one entry in the server picker, native resolver or embed.
 */
package com.example.data.resolver

data class ServerOption(
    val id: String,
    val displayName: String,
    val description: String,
    val isRemote: Boolean
)
