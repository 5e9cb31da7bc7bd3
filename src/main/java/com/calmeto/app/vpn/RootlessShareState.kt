package com.calmeto.app.vpn

/** State of the rootless share. */
data class RootlessShareState(
  val phase: String = "off",
  val message: String? = null,
  val wifiName: String? = null,
  val wifiPassword: String? = null,
  val proxyAddress: String? = null,
  val proxyUser: String? = null,
  val proxyPassword: String? = null,
) {
  /** Prints only the phase, never the credentials. */
  override fun toString() = "RootlessShareState(phase=$phase)"
}
