package com.calmeto.app

/**
 * Usable as a (MainTab) -> Unit callback. The tab switch itself happens in the view model.
 */
internal class TabSelectHandler(private val viewModel: MainViewModel) : (MainTab) -> Unit {
    override operator fun invoke(tab: MainTab) = viewModel.setTab(tab)
}
