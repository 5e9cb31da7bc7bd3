/*
 * Draws the brand header as a lazy-list item, with a subtitle taken from state and a flag that is
 * true on every tab except Home.
 */
package com.calmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AppShellBrandHeaderItem(
    private val state: MainUiState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        BrandHeader(state.headerSubtitle(), state.tab != MainTab.Home)
    }
}
