/*
 * Binds to the welvilin_dns_android native library, which loads when NativeCore is first used.
 * Each function takes and returns strings.
 */
package net.welvilin.dns

object NativeCore {
    init { System.loadLibrary("welvilin_dns_android") }
    external fun defaultConfig(): String
    external fun validate(config: String): String
    external fun start(fd: Int, config: String, filter: ConnectionFilter? = null): String
    external fun stop(): String
    external fun status(): String
    external fun networkChanged(): String
    external fun clearHistory(): String
    external fun purge(): String
}
