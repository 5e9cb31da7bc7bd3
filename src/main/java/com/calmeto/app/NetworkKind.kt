package com.calmeto.app

internal enum class NetworkKind {
    Wifi,
    Mobile,
    Other,
    Unknown,
}
