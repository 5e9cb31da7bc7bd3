/*
 * Five main tabs; declaration order sets ordinals, Home zero, Profile four.
 */
package com.calmeto.app

enum class MainTab {
    Home,
    Servers,
    Apps,
    Support,
    Profile,
}
