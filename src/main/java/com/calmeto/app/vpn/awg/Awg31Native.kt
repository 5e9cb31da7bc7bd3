/*
 * JNI bindings to the satrix_awg31 library; load must run before any external call, or that call
 * throws UnsatisfiedLinkError.
 */
package com.calmeto.app.vpn.awg

object Awg31Native {
    fun load() = System.loadLibrary("satrix_awg31")

    @JvmStatic external fun version(): String
    @JvmStatic external fun socket(ipv6: Boolean): Int
    @JvmStatic external fun start(tunFd: Int, config: String): Int
    @JvmStatic external fun stop()
    @JvmStatic external fun statistics(): LongArray?
}
