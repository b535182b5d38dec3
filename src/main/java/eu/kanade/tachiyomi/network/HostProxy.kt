package eu.kanade.tachiyomi.network

/**
 * Proxy settings: SOCKS or HTTP, host, port and credentials.
 */
data class HostProxy(val socks: Boolean, val host: String, val port: Int, val user: String, val pass: String)
