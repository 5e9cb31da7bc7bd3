/*
 * Lists four network categories, keeping Other separate from Unknown.
 */
package com.calmeto.app

enum class NetworkKind {
    Wifi,
    Mobile,
    Other,
    Unknown,
}
