package com.example.comic.legado

import org.json.JSONObject

/**
 * Legado 的 BookSource 对象——书源 JSON 的各字段：
 * bookSourceUrl / bookSourceName / bookSourceGroup / bookSourceType /
 * bookUrlPattern / loginUrl / loginCheckJs / jsLib / header / searchUrl /
 * exploreUrl / loginUi / variableComment + putLoginInfo / getLoginInfo /
 * putLoginHeader / getLoginHeader / removeLoginInfo + put(key,value) /
 * get(key) + variable get/set。
 */
class BookSource(val json: JSONObject) {
    // 直接读字段，缺失时为空串
    val bookSourceUrl: String = json.optString("bookSourceUrl")
    val bookSourceName: String = json.optString("bookSourceName")
    val bookSourceGroup: String = json.optString("bookSourceGroup")
    val bookSourceComment: String = json.optString("bookSourceComment")

    // 变量注释说明
    val variableComment: String = json.optString("variableComment")

    val loginCheckJs: String = json.optString("loginCheckJs")

    /**
     * A missing or non-numeric field reads as 0, which makes defaultBookType fall to its else
     * branch.
     */
    val bookSourceType: Int = json.optInt("bookSourceType", 0)
    val jsLib: String = json.optString("jsLib")
    val loginUrl: String = json.optString("loginUrl")
    val loginUi: String = json.optString("loginUi")
    val header: String = json.optString("header")
    val searchUrl: String = json.optString("searchUrl")
    val exploreUrl: String = json.optString("exploreUrl")
    val bookUrlPattern: String = json.optString("bookUrlPattern")
    // 未指定时默认 true；只有字符串 "true"（不区分大小写）才算开启
    val enabledCookieJar: Boolean =
        json.optString("enabledCookieJar", "true").equals("true", ignoreCase = true)

    /** 根据 bookSourceType 返回默认书籍类型 */
    val defaultBookType: Int
        get() = when (bookSourceType) {
            1 -> 32
            2 -> 64
            3 -> 256
            else -> 8
        }

    /**
     * 取规则对象 group 下的某个字段，例：`rule("ruleSearch", "bookList")`。
     * 字段缺失返回空串而不是 null。
     */
    fun rule(group: String, name: String): String =
        json.optJSONObject(group)?.optString(name).orEmpty()

    /** 书源唯一键，返回源 URL */
    val key: String get() = bookSourceUrl

    /** 书源标签，返回源名称 */
    val tag: String get() = bookSourceName

    /**
     * Stored per source URL, so sources never share the value. Reads of a missing entry give an
     * empty string rather than null.
     */
    var variable: String?
        get() = Store.get("sourceVariable_$bookSourceUrl") ?: ""
        set(value) { Store.put("sourceVariable_$bookSourceUrl", value) }

    /** JS: `source.put(key, value)`——存 KV 状态，get 取回；返回传入的值 */
    fun put(key: String, value: Any?): Any? {
        // The key holds both the source URL and the caller's key, so the same key in two sources
        // stays apart. Values are saved as their toString() text, so get() returns text, not the
        // original type.
        Store.put("sourceKv_${bookSourceUrl}_$key", value?.toString())
        return value
    }

    /** JS: `source.get(key)`——取 put 存的值，没有返回空串 */
    fun get(key: String): String =
        Store.get("sourceKv_${bookSourceUrl}_$key") ?: ""

    /** JS: `source.refreshExplore()`——通知 Dart 侧刷新发现列表 */
    fun refreshExplore() { LegadoHost.notifyDart("refreshExplore", bookSourceUrl) }

    /** JS: `source.getLoginInfo()`——登录信息，没有就返回 null */
    val loginInfo: String? get() = Store.get("userInfo_$bookSourceUrl")

    /** JS: `source.getLoginInfoMap()`——loginInfo 解析成 map；loginInfo 为 null 返回 null */
    val loginInfoMap: Map<String, String>? get() {
        val info = loginInfo ?: return null
        return runCatching {
            val obj = JSONObject(info)
            // Each value is read with optString, so a nested JSON value comes back as its text
            // form.
            obj.keys().asSequence().associateWith { obj.optString(it) }
        }.getOrNull()  // 非 JSON 登录信息返回 null
    }

    /** JS: `source.putLoginInfo(loginInfoJson)`——存登录信息（JSON 字符串），总是返回 true */
    fun putLoginInfo(info: String): Boolean { Store.put("userInfo_$bookSourceUrl", info); return true }

    /** JS: `source.removeLoginInfo()`——登出用 */
    fun removeLoginInfo() { Store.put("userInfo_$bookSourceUrl", null) }

    /** JS: `source.getLoginHeader()`——没有就返回 null */
    val loginHeader: String? get() = Store.get("loginHeader_$bookSourceUrl")

    /** JS: `source.getLoginHeaderMap()`——loginHeader 解析成 map；null 或非 JSON 返回 null */
    val loginHeaderMap: Map<String, String>? get() {
        val h = loginHeader ?: return null
        return runCatching {
            val obj = JSONObject(h)
            obj.keys().asSequence().associateWith { obj.optString(it) }
        }.getOrNull()
    }

    /** JS: `source.putLoginHeader(loginHeaderJson)`——存登录请求头 */
    fun putLoginHeader(header: String) { Store.put("loginHeader_$bookSourceUrl", header) }

    /** JS: `source.removeLoginHeader()`——登出用 */
    fun removeLoginHeader() { Store.put("loginHeader_$bookSourceUrl", null) }

    /** loginUrl 是 `@js:` / `<js></js>` / 纯 JS 则返回脚本正文，
     *  否则（http 开头或空白）返回 null */
    val loginJs: String? get() = when {
        loginUrl.startsWith("@js:") -> loginUrl.substring(4)
        // This keeps the text between "<js>" and the last '<', or all of it when no '<' follows.
        // For example, "<js>a()</js>" gives "a()".
        loginUrl.startsWith("<js>") -> loginUrl.substring(4).substringBeforeLast("<")
        // This runs after both prefix checks, so only text that starts with neither prefix is
        // tested as a URL or as blank.
        loginUrl.startsWith("http") || loginUrl.isBlank() -> null
        else -> loginUrl  // 纯 JS 串也当脚本
    }
}
