/*
 * Five connection states; declaration order fixes each ordinal, Disconnected being zero.
 */
package com.calmeto.app

enum class ConnectionStatus {
    Disconnected,
    Checking,
    Connected,
    Paused,
    CoreMissing,
}
