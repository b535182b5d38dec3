/*
 * Turns a source's URL rule into one HTTP request and sends it with OkHttp. The constructor
 * evaluates scripts and then templates through the RuleContext, splits off a trailing JSON options
 * object and resolves the address against ctx.baseUrl. Each fetch gets a client derived from a
 * shared base, with the cookie jar added when the source enables it and with the proxy stored for
 * its bookSourceUrl. Cookies sit in Store under Store.cookieKey, as the same lines that CookieApi
 * reads and replaces.
 */
package com.example.comic.legado

import com.example.comic.addSocksAuthenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 书源的一条地址规则，算成一次请求。
 *
 * 规则里 `<js>…</js>` / `@js:` 是脚本（前面的文字作 result 传入，结果当地址），`{{…}}` 是模板，
 * 两者都能用 key、page；末尾 `,{…}` 的 JSON 是请求选项：method、body、headers。
 * 相对地址按 ctx.baseUrl 解析。
 */
class UrlRequest(
    private val ctx: RuleContext,
    rule: String,
    key: String? = null,
    page: Int? = null,
) {
    /** 要请求的绝对地址；规则没给地址时为空串。 */
    val url: String

    /** 请求头：书源的 header 和登录头在先，调用方可在 fetch 前再加。 */
    val headers: MutableMap<String, String> = LinkedHashMap(sourceHeaders(ctx))

    private var method = "GET"
    /**
     * Null means no body was given, and fetch then sends an empty one for methods other than GET
     * and HEAD.
     */
    private var body: String? = null

    init {
        var text = ""
        var cursor = 0
        for (m in ctx.jsBlock.findAll(rule)) {
            text += rule.substring(cursor, m.range.first)
            val js = m.groupValues[1].ifEmpty { m.groupValues[2] }
            // Each script gets the text built so far, including the previous script's result, and
            // its result replaces that text. For "a<js>x</js>b" the script sees "a", and "b" is
            // appended to its result.
            text = JsEngine.stringify(ctx.evalJs(js, text.trim(), key, page))
            cursor = m.range.last + 1
        }
        text = (text + rule.substring(cursor)).trim()
            .replace(template) { JsEngine.stringify(ctx.evalJs(it.groupValues[1], null, key, page)) }
        var address = text
        val comma = options.find(text)
        // The options are taken only when the text after the first comma that precedes "{" parses
        // as JSON; otherwise the whole text stays the address.
        val opt = comma?.let { runCatching { JSONObject(text.substring(it.range.last + 1)) }.getOrNull() }
        if (comma != null && opt != null) {
            address = text.substring(0, comma.range.first)
            method = opt.optString("method", "GET").uppercase()
            body = opt.opt("body")?.toString()
            // Headers may be a JSON object or a string holding one, and they override source
            // headers of the same name.
            when (val h = opt.opt("headers")) {
                is JSONObject -> h.keys().forEach { headers[it] = h.optString(it) }
                is String -> runCatching { JSONObject(h) }.getOrNull()?.let { o -> o.keys().forEach { headers[it] = o.optString(it) } }
            }
        }
        url = if (address.isBlank()) "" else absolute(ctx.baseUrl, address.trim())
    }

    /** 发出请求；非 2xx 也作为响应返回，连不上时抛出。 */
    fun fetch(): StrResponse {
        val builder = Request.Builder().url(url)
        headers.forEach { (k, v) -> builder.header(k, v) }
        // An explicit Content-Type, matched case-insensitively, wins; otherwise a body starting
        // with "{" is sent as JSON and anything else as a form.
        val type = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
            ?: if (body?.trimStart()?.startsWith("{") == true) "application/json; charset=utf-8"
            else "application/x-www-form-urlencoded; charset=utf-8"
        // GET and HEAD get no body, since OkHttp rejects a body for them.
        val payload = if (method == "GET" || method == "HEAD") null else (body ?: "").toRequestBody(type.toMediaTypeOrNull())
        builder.method(method, payload)
        // use closes the response once the body is read, and r.request.url is the final address
        // after any redirects.
        client(ctx.source).newCall(builder.build()).execute().use { r ->
            return StrResponse(r.request.url.toString(), r.body.string(), r.code, r.headers.toMap())
        }
    }

    data class SourceProxy(val socks: Boolean, val host: String, val port: Int, val user: String, val pass: String)

    companion object {
        /** 书源 id → 它的代理。 */
        val proxies = ConcurrentHashMap<String, SourceProxy>()

        private val template = Regex("\\{\\{([\\s\\S]*?)\\}\\}")
        private val options = Regex("\\s*,\\s*(?=\\{)")

        private val base = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        /** 按站点保存在 CookieApi 里的 cookie：请求时带上，响应设置的存回去。 */
        private val jar = object : CookieJar {
            override fun loadForRequest(url: HttpUrl): List<Cookie> =
                CookieApi.parse(Store.get(Store.cookieKey(url.toString())).orEmpty()).map { (k, v) ->
                    Cookie.Builder().name(k).value(v).domain(url.host).build()
                }

            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                if (cookies.isEmpty()) return
                val key = Store.cookieKey(url.toString())
                val kept = CookieApi.parse(Store.get(key).orEmpty())
                for (c in cookies) {
                    // A cookie that has already expired counts as a deletion and drops the name,
                    // while others replace or add a pair and keep the line's order.
                    if (c.expiresAt < System.currentTimeMillis()) kept.remove(c.name) else kept[c.name] = c.value
                }
                Store.put(key, kept.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
        }

        /** SOCKS 代理的账号密码只能经由 JVM 的 Authenticator 交给连接。 */
        private val socksAuth by lazy {
            // The property is lazy, so the JVM authenticator is installed at most once. It reads
            // proxies at connection time and takes the first SOCKS entry matching the host and
            // port.
            addSocksAuthenticator { host, port ->
                proxies.values.firstOrNull { it.socks && it.host == host && it.port == port }
                    ?.let { PasswordAuthentication(it.user, it.pass.toCharArray()) }
            }
        }

        private fun client(source: BookSource): OkHttpClient {
            val b = base.newBuilder()
            if (source.enabledCookieJar) b.cookieJar(jar)
            proxies[source.bookSourceUrl]?.let { p ->
                val type = if (p.socks) Proxy.Type.SOCKS else Proxy.Type.HTTP
                b.proxy(Proxy(type, InetSocketAddress.createUnresolved(p.host, p.port)))
                if (p.user.isNotEmpty()) {
                    // Reading the property is what installs the authenticator.
                    if (p.socks) socksAuth
                    // Returning null once the request already carried Proxy-Authorization stops
                    // the retries when the proxy rejects the credentials.
                    b.proxyAuthenticator { _, resp ->
                        if (resp.request.header("Proxy-Authorization") != null) null
                        else resp.request.newBuilder().header("Proxy-Authorization", Credentials.basic(p.user, p.pass)).build()
                    }
                }
            }
            return b.build()
        }

        /** 相对地址按 base 解析成绝对地址；解析不了的原样返回。 */
        fun absolute(base: String, url: String): String =
            if (url.isBlank()) url else base.toHttpUrlOrNull()?.resolve(url)?.toString() ?: url

        /** 这个书源的请求起始带的头：header（JSON 或给出 JSON 的脚本）加登录头。 */
        fun sourceHeaders(ctx: RuleContext): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            val raw = ctx.source.header.trim()
            val json = when {
                raw.startsWith("@js:", true) -> JsEngine.stringify(ctx.evalJs(raw.substring(4), null))
                // Takes the text between "<js>" and the last "<", which drops the closing "</js>".
                raw.startsWith("<js>", true) -> JsEngine.stringify(ctx.evalJs(raw.substring(4).substringBeforeLast("<"), null))
                else -> raw
            }
            runCatching { JSONObject(json) }.getOrNull()?.let { o -> o.keys().forEach { out[it] = o.optString(it) } }
            // Login headers go in last, so they override header entries of the same name.
            ctx.source.loginHeaderMap?.let { out.putAll(it) }
            return out
        }

        fun hex(bytes: ByteArray): String = hexOf(bytes)
    }
}
