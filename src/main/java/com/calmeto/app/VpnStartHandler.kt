package com.calmeto.app

/**
 * Holds the activity rather than the view model because requestVpnStart is an activity member.
 */
internal class VpnStartHandler(private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() = activity.requestVpnStart()
}
