/*
 * Makes sure the catalog is populated, then sets the shared isRefreshing state back to false.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.repository.AnimeRepository

class RefreshCatalogAction(
    private val repository: AnimeRepository,
    private val isRefreshing: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        repository.ensureCatalogPopulated()
        // This runs only after ensureCatalogPopulated returns. If that call throws, the flag stays
        // true.
        isRefreshing.value = false
    }
}
