/*
 * Parses a URL, resolving it against baseUrl when one is given, and exposes JS-style parts. A
 * missing port (-1) is left out of origin.
 */
package com.example.comic.legado

import java.net.URI
import java.net.URLDecoder

/** 类似 JS 的 URL：可相对 baseUrl 解析链接，提供 host / origin / pathname / searchParams。 */
class JsURL(url: String, baseUrl: String?) {
    private val uri: URI =
        if (!baseUrl.isNullOrBlank()) URI(baseUrl).resolve(url) else URI(url)

    val host: String = uri.host ?: ""
    val origin: String = "${uri.scheme}://${uri.host}" + if (uri.port > 0) ":${uri.port}" else ""
    val pathname: String = uri.rawPath ?: ""
    val searchParams: Map<String, String>

    init {
        val map = LinkedHashMap<String, String>()
        // Repeated keys keep the last value, a key without '=' maps to an empty string, and
        // URLDecoder turns '+' into a space.
        for (part in (uri.rawQuery ?: "").split('&')) {
            if (part.isEmpty()) continue
            val key = part.substringBefore('=')
            val value = part.substringAfter('=', "")
            map[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        searchParams = map
    }

    override fun toString(): String = uri.toString()
}
