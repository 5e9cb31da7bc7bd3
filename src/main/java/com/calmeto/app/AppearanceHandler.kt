package com.calmeto.app

import com.calmeto.app.data.AppAppearance

/**
 * Usable as an (AppAppearance) -> Unit callback. The selected appearance is passed through
 * unchanged.
 */
internal class AppearanceHandler(private val viewModel: MainViewModel) : (AppAppearance) -> Unit {
    override operator fun invoke(appearance: AppAppearance) = viewModel.setAppearance(appearance)
}
