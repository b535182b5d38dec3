package com.example.comic.legado

/**
 * 缓存 API，带 saveTime 过期。
 *
 * 按 key 存扁平字符串，格式 `<过期时间 ms>|<value>`，过期时间为 0 表示永不过期。
 */
class CacheApi {
    /** 取缓存，过期则删除并返回 null */
    fun get(key: String): String? {
        val raw = Store.get("cache_$key") ?: return null
        val idx = raw.indexOf('|')
        // idx > 0 needs a non-empty prefix. Text with no '|', or with a non-numeric prefix, is
        // returned whole.
        if (idx > 0) {
            val expireMs = raw.substring(0, idx).toLongOrNull()
            if (expireMs != null) {
                if (expireMs != 0L && expireMs < System.currentTimeMillis()) {
                    Store.put("cache_$key", null); return null
                }
                return raw.substring(idx + 1)
            }
        }
        return raw
    }

    /** 存缓存，saveTime=过期秒数，0 或负数永不过期；value 为 null 时删除 */
    @JvmOverloads
    fun put(key: String, value: Any?, saveTime: Int = 0) {
        if (value == null) { delete(key); return }
        // For example, saveTime 60 gives now + 60000 ms. The 1000L keeps the multiply in Long, so
        // large values don't overflow Int.
        val expireAt = if (saveTime > 0) System.currentTimeMillis() + saveTime * 1000L else 0L
        Store.put("cache_$key", "$expireAt|$value")
    }

    /** 删缓存 */
    fun delete(key: String) { Store.put("cache_$key", null) }

    // 内存级缓存，值直接存在 Store 的内存 map 里
    /** 取内存缓存，返回任意类型 */
    fun getFromMemory(key: String): Any? = Store.getMemory()[key]
    /** 存内存缓存；value 为 null 时删除 */
    fun putMemory(key: String, value: Any?) { if (value == null) Store.getMemory().remove(key) else Store.getMemory()[key] = value }
    fun deleteMemory(key: String) { Store.getMemory().remove(key) }
}
