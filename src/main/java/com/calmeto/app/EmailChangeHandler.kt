package com.calmeto.app

/**
 * Passed where a (String) -> Unit is expected. Each email edit is forwarded unchanged.
 */
internal class EmailChangeHandler(private val viewModel: MainViewModel) : (String) -> Unit {
    override operator fun invoke(email: String) = viewModel.updateEmail(email)
}
