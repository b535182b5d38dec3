/*
 * Reads and replaces the one cookie line kept per site in Store, and parses such a line into an
 * ordered map.
 */
package com.example.comic.legado

/** 各站的 cookie：按 Store.cookieKey(url) 存成一条 `k=v; k2=v2`。 */
class CookieApi {
    fun getCookie(tag: String): String = Store.get(Store.cookieKey(tag)).orEmpty()

    /** 取其中一项，没有时为空串。 */
    fun getCookie(tag: String, key: String): String = parse(getCookie(tag))[key].orEmpty()

    /** 用网页视图登录后拿到的 cookie 换掉存着的。 */
    fun replaceCookie(url: String, cookie: String) = Store.put(Store.cookieKey(url), cookie)

    companion object {
        fun parse(text: String): LinkedHashMap<String, String> {
            val map = LinkedHashMap<String, String>()
            for (pair in text.split(';')) {
                val k = pair.substringBefore('=').trim()
                // A pair without "=" keeps its name with an empty value, and a repeated name keeps
                // the last value, so "a=1; b; a=2" gives a=2 and b="".
                if (k.isNotEmpty()) map[k] = pair.substringAfter('=', "").trim()
            }
            return map
        }
    }
}
