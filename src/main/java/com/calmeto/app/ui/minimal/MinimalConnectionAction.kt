/*
 * Names three modes for a connection control: start, stop or disabled.
 */
package com.calmeto.app.ui.minimal

internal enum class MinimalConnectionAction {
    Start,
    Stop,
    Disabled,
}
