package com.calmeto.app

/**
 * Forwards each login-field edit unchanged, as a (String) -> Unit callback.
 */
internal class LoginHandler(private val viewModel: MainViewModel) : (String) -> Unit {
    override operator fun invoke(login: String) = viewModel.updateLogin(login)
}
