/*
 * Holds a fetched page's URL, text body, status code and headers. Header lookup ignores case and
 * returns the first match, and toString gives an empty string for a null body.
 */
package com.example.comic.legado

/** 网络请求的字符串响应。 */
class StrResponse(
    private val url: String,
    private val body: String?,
    private val code: Int = 200,
    private val headers: Map<String, String> = emptyMap()
) {
    fun body(): String? = body
    fun url(): String = url
    fun code(): Int = code
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
    fun headers(): Map<String, String> = headers
    fun isSuccessful(): Boolean = code in 200..299
    override fun toString(): String = body ?: ""
}
