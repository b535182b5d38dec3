/*
 * Converts org.json objects and arrays into LinkedHashMap and ArrayList trees, recursing into
 * nested values and turning JSONObject.NULL into null.
 */
package com.example.comic.legado

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): LinkedHashMap<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val k = keys.next()
        map[k] = unwrapJson(opt(k))
    }
    return map
}

fun JSONArray.toList(): ArrayList<Any?> {
    val list = ArrayList<Any?>()
    for (i in 0 until length()) list.add(unwrapJson(opt(i)))
    return list
}

private fun unwrapJson(v: Any?): Any? = when (v) {
    is JSONObject -> v.toMap()
    is JSONArray -> v.toList()
    JSONObject.NULL -> null
    else -> v
}
