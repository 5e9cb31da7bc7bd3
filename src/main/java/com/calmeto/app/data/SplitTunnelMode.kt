/*
 * Three split-tunnel choices; declaration order fixes each constant's ordinal.
 */
package com.calmeto.app.data

enum class SplitTunnelMode { All, IncludeSelected, ExcludeSelected }
