/*
 * Feature flags each provider declares; every flag defaults to true except requiresEmbed, which
 * defaults to false.
 */
package com.example.data.provider

data class ProviderCapabilities(
    val supportsSub: Boolean = true,
    val supportsDub: Boolean = true,
    val supportsAutoNext: Boolean = true,
    val supportsAutoSkipIntro: Boolean = true,
    val supportsProgressEvents: Boolean = true,
    val supportsStartAt: Boolean = true,
    val requiresEmbed: Boolean = false
)
