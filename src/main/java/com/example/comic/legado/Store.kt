/*
 * Keeps string values in the app's private 'legado' preferences and hands out one shared in-memory
 * map. init must run first, since app and prefs are lateinit.
 */
package com.example.comic.legado

import android.content.Context
import android.content.SharedPreferences
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/** 持久保存：SharedPreferences 键值存储，外加一份内存缓存。 */
object Store {
    lateinit var app: Context
    lateinit var prefs: SharedPreferences
    private val memory = ConcurrentHashMap<String, Any>()

    fun init(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("legado", Context.MODE_PRIVATE)
    }

    fun get(key: String): String? = prefs.getString(key, null)
    fun put(key: String, value: String?) {
        // A null value removes the key; apply writes in the background.
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, value).apply()
    }

    fun cookieKey(tag: String): String {
        val host = runCatching {
            if (tag.contains("://")) URI(tag).host else tag.substringBefore('/')
        }.getOrNull() ?: tag
        val parts = host.split('.')
        // Hosts with more than two labels keep the last two, so a.b.c gives cookie_b.c. All-digit
        // hosts such as IPv4 addresses stay whole.
        val apex = if (parts.size > 2 && !host.matches(Regex("[0-9.]+"))) parts.takeLast(2).joinToString(".") else host
        return "cookie_$apex"
    }

    fun getMemory(): ConcurrentHashMap<String, Any> = memory
}
