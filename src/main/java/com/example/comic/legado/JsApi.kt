/*
 * Gives rule scripts one bridge object of helpers, all bound to a single RuleContext. Network
 * calls build a UrlRequest from that context, and extraction calls hand the current content to the
 * context's rule engine. The put, get and setContent methods change that same context, so later
 * rule and script calls see the changes. UI work such as toasts, the clipboard and opening links
 * is posted to one main-looper handler, and host-side actions go to the Dart side through
 * LegadoHost. Many overloads only drop timeout, cache or extra arguments and forward to a shorter
 * form.
 */
package com.example.comic.legado

import android.icu.text.Transliterator
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File
import java.nio.charset.Charset
import java.security.MessageDigest
import org.json.JSONObject

/**
 * java.xxx 这一族给 JS 用的函数，全在这儿。
 */
class JsApi(private val ctx: RuleContext) {

    /**
     * Main-looper handler shared by showToast, copyText and openUrl, so scripts can call those
     * from any thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // ── 取网页 ───────────────────────────────────────────────

    fun ajax(url: Any?): String =
        runCatching { UrlRequest(ctx, firstUrl(url)).fetch().body().orEmpty() }
            .getOrElse { ex ->
                log("请求失败：$ex")
                "$ex"
            }

    /**
     * Each URL goes through connect, so a failing URL becomes a status-500 entry instead of
     * aborting the whole batch; the result keeps the input order.
     */
    fun ajaxAll(urls: Array<String>): Array<StrResponse> =
        urls.map { connect(it) }.toTypedArray()

    /**
     * For a list or array, only the first element is fetched. On failure it returns a StrResponse
     * whose URL is url.toString() (so a null url gives "null"), whose body is the exception text,
     * and whose code is 500.
     */
    fun connect(url: Any?): StrResponse = runCatching {
        UrlRequest(ctx, firstUrl(url)).fetch()
    }.getOrElse { StrResponse(url.toString(), "$it", 500) }

    /**
     * header is a JSON object string; jsonToMap turns null or malformed JSON into no extra headers
     * rather than an error.
     */
    fun connect(url: String, header: String?): StrResponse = runCatching {
        val ur = UrlRequest(ctx, url)
        ur.headers.putAll(jsonToMap(header))
        ur.fetch()
    }.getOrElse { StrResponse(url, "$it", 500) }

    /**
     * Unlike connect, this overload has no runCatching, so a fetch failure reaches the calling
     * script as an exception.
     */
    fun get(url: String, headers: Map<String, String>?): StrResponse {
        val ur = UrlRequest(ctx, url)
        if (headers != null) ur.headers.putAll(headers)
        return ur.fetch()
    }

    fun post(url: String, body: String, headers: Map<String, String>?): StrResponse {
        // 请求选项写成 JSON，用逗号接在地址后面
        val opt = JSONObject().put("method", "POST").put("body", body)
        // JSONObject escapes the body, so quotes or commas inside it cannot break the appended
        // options object.
        val ur = UrlRequest(ctx, "$url,$opt")
        if (headers != null) ur.headers.putAll(headers)
        return ur.fetch()
    }

    /**
     * A null url, or an empty list or array, yields "" instead of throwing.
     */
    private fun firstUrl(url: Any?): String = when (url) {
        is List<*> -> url.firstOrNull()?.toString().orEmpty()
        is Array<*> -> url.firstOrNull()?.toString().orEmpty()
        else -> url?.toString().orEmpty()
    }

    private fun jsonToMap(json: String?): Map<String, String> = runCatching {
        val o = JSONObject(json ?: "{}")
        val m = mutableMapOf<String, String>()
        // optString turns non-string values such as numbers or nested objects into their string
        // form, so every header value is a String.
        o.keys().forEach { m[it] = o.optString(it) }
        m
    }.getOrDefault(emptyMap())

    // ── Cookie ──────────────────────────────────────────────

    fun getCookie(tag: String): String = RuleContext.cookie.getCookie(tag)
    /**
     * Both getCookie overloads read the shared RuleContext.cookie store rather than anything held
     * by this instance.
     */
    fun getCookie(tag: String, key: String): String = RuleContext.cookie.getCookie(tag, key)

    /** 应用内 WebView 用的 UA。 */
    fun getWebViewUA(): String = Browser.userAgent()

    // ── 变量：put/get 存的是字符串 ──────────────────────────

    fun put(key: String, value: Any?): Any? {
        // The value is first converted from its JS form and then stringified, so objects and
        // numbers are stored as text; get always returns that text.
        val v = JsEngine.stringify(JsEngine.fromJs(value))
        ctx.variables[key] = v
        // The same string goes to the context variables and to the current chapter and book when
        // present, so it survives beyond this context through those objects.
        ctx.chapter?.putVariable(key, v)
        ctx.book?.putVariable(key, v)
        return value
    }

    /**
     * Lookup order is context variables, then chapter, then book, and the first hit wins; a key
     * found nowhere gives "" rather than null.
     */
    fun get(key: String): String =
        ctx.variables[key]
            ?: ctx.chapter?.variableMap?.get(key)
            ?: ctx.book?.variableMap?.get(key)
            ?: ""

    // ── 用规则从传给我的内容里拆东西 ─────────────────────────

    fun getString(rule: String): String = ctx.getString(rule)
    /**
     * The content is converted from its JS form before parsing; the one-argument form parses
     * whatever ctx already holds.
     */
    fun getString(rule: String, content: Any?): String =
        ctx.getString(rule, JsEngine.fromJs(content))
    fun getString(rule: String, content: Any?, isUrl: Boolean): String =
        ctx.getString(rule, JsEngine.fromJs(content), isUrl)

    /**
     * List counterparts of getString, following the same content conversion rule.
     */
    fun getStringList(rule: String): List<String> = ctx.getStringList(rule)
    fun getStringList(rule: String, content: Any?): List<String> =
        ctx.getStringList(rule, JsEngine.fromJs(content))

    /**
     * getElements and getElement parse only the content ctx already holds.
     */
    fun getElements(rule: String): List<Any?> = ctx.getElements(rule)
    fun getElement(rule: String): Any? = ctx.getElement(rule)

    // ── setContent 只换掉当前这步盯着的那坨内容 ─────────────
    //    这不是改磁盘上那一页，只是换一份给后面的规则看。

    fun setContent(content: Any?) { ctx.content = JsEngine.fromJs(content) }
    /**
     * A null baseUrl keeps the previous base URL, so relative links in later rules still resolve
     * against it.
     */
    fun setContent(content: Any?, baseUrl: String?) {
        ctx.content = JsEngine.fromJs(content)
        if (baseUrl != null) ctx.baseUrl = baseUrl
    }

    /**
     * These return the context's objects directly, so a script that changes them changes what the
     * rest of the rule run sees.
     */
    fun getSource(): BookSource = ctx.source
    fun getBook(): Book? = ctx.book

    // ── debug ───────────────────────────────────────────────

    fun log(msg: Any?): Any? {
        // 含 password 的内容不写进日志，其余最多记 600 字
        val str = JsEngine.stringify(JsEngine.fromJs(msg))
        // The check covers the whole text before truncation, so a message with the word anywhere
        // is dropped entirely. For example, a 2,000-character message is logged as its first 600
        // characters.
        if (!str.contains("password", ignoreCase = true)) {
            Log.d("Legado", str.take(600))
        }
        // Returning the original argument lets scripts wrap an expression in log() without
        // changing its value.
        return msg
    }
    /**
     * Logs only the runtime class name of the argument, or "null".
     */
    fun logType(any: Any?): Any? = log(any?.javaClass?.name ?: "null")

    // ── 弹个框给人看 ─────────────────────────────────────────

    fun toast(msg: Any?) = showToast(msg, Toast.LENGTH_SHORT)
    fun longToast(msg: Any?) = showToast(msg, Toast.LENGTH_LONG)

    private fun showToast(msg: Any?, duration: Int) {
        // Blank messages after trimming show nothing. Quiet mode returns before the log call, so
        // it suppresses the log line as well as the toast.
        val text = JsEngine.stringify(JsEngine.fromJs(msg)).trim()
        if (text.isEmpty()) return
        if (ctx.quiet) return
        log("提示：$text")
        main.post { Toast.makeText(Store.app, text, duration).show() }
    }

    // ── 弹个浏览器出来给人操作 ───────────────────────────────

    fun startBrowser(url: String, title: String?) =
        startBrowser(url, title, null)

    /**
     * When ctx.deferBrowser is set, only the latest request is kept in ctx.pendingBrowser, since
     * each call overwrites the map. A null title is stored as "" and html is stored unchanged.
     */
    fun startBrowser(url: String, title: String?, html: String?) {
        if (ctx.deferBrowser) { // 延后打开：只记下这次请求，交给调用方处理
            ctx.pendingBrowser = mapOf("url" to url, "title" to (title ?: ""), "html" to html)
            return
        }
        // A blank html argument is passed as null. The fourth and fifth flags here are false; the
        // await and reading variants pass true for one of them.
        Browser.open(url, title ?: "", html?.takeIf { it.isNotBlank() }, false,
            false, this)
    }

    /** 无界面 WebView,执行 js,取回结果字符串。 */
    fun webView(html: String?, url: String?, js: String?): String? =
        Browser.headless(html, url, js, UrlRequest.sourceHeaders(ctx))

    /** cacheFirst 忽略 */
    fun webView(html: String?, url: String?, js: String?, cacheFirst: Boolean): String? =
        webView(html, url, js)

    /**
     * The source's headers from UrlRequest.sourceHeaders are forwarded so the headless page loads
     * with the same request headers as normal fetches.
     */
    fun webViewGetOverrideUrl(html: String?, url: String?, js: String?,
                              overrideUrlRegex: String): String? =
        Browser.headless(html, url, js, UrlRequest.sourceHeaders(ctx), overrideUrlRegex)
    /**
     * cacheFirst is ignored and the call forwards to the four-argument form.
     */
    fun webViewGetOverrideUrl(html: String?, url: String?, js: String?,
                              overrideUrlRegex: String, cacheFirst: Boolean): String? =
        webViewGetOverrideUrl(html, url, js, overrideUrlRegex)
    /**
     * cacheFirst is ignored, and delayTime is truncated to a Long, so 1500.9 becomes 1500.
     */
    fun webViewGetOverrideUrl(html: String?, url: String?, js: String?,
                              overrideUrlRegex: String, cacheFirst: Boolean, delayTime: Number): String? =
        Browser.headless(html, url, js, UrlRequest.sourceHeaders(ctx), overrideUrlRegex, delayTime.toLong())

    // ── 加解密 ──────────────────────────────────────────────

    fun createSymmetricCrypto(transformation: String, key: Any?): SymmetricCrypto =
        SymmetricCrypto(transformation, key, null)
    /**
     * The key and iv are passed to SymmetricCrypto untouched; the two-argument form passes a null
     * iv.
     */
    fun createSymmetricCrypto(transformation: String, key: Any?, iv: Any?): SymmetricCrypto =
        SymmetricCrypto(transformation, key, iv)

    fun createAsymmetricCrypto(transformation: String): AsymmetricCrypto =
        AsymmetricCrypto(transformation)

    fun createSign(algorithm: String): Signer = Signer(algorithm)

    // ── 编解码 ──────────────────────────────────────────────

    fun strToBytes(str: String?): ByteArray = (str ?: "").toByteArray(Charsets.UTF_8)
    /**
     * Charset.forName throws on an unknown charset name, so a bad name reaches the script as an
     * error. A null string becomes an empty array.
     */
    fun strToBytes(str: String?, charset: String): ByteArray =
        (str ?: "").toByteArray(Charset.forName(charset))
    /**
     * Null bytes decode to "" rather than throwing.
     */
    fun bytesToStr(bytes: ByteArray?): String =
        String(bytes ?: ByteArray(0), Charsets.UTF_8)
    fun bytesToStr(bytes: ByteArray?, charset: String): String =
        String(bytes ?: ByteArray(0), Charset.forName(charset))

    /**
     * JsURL receives the base URL as given; the one-argument form passes null.
     */
    fun toURL(url: String): JsURL = JsURL(url, null)
    fun toURL(url: String, baseUrl: String?): JsURL = JsURL(url, baseUrl)

    /**
     * 带超时参数的版本：超时参数不生效，直接转给不带超时的版本。
     */
    fun ajax(url: Any?, callTimeout: Number?): String = ajax(url)
    /**
     * The timeout arguments in these overloads are dropped, and each call forwards to the same
     * method without them.
     */
    fun connect(url: String, header: String?, callTimeout: Number?): StrResponse =
        connect(url, header)
    fun get(url: String, headers: Map<String, String>?, timeout: Number?): StrResponse =
        get(url, headers)
    fun post(url: String, body: String, headers: Map<String, String>?, timeout: Number?): StrResponse =
        post(url, body, headers)

    /**
     * Same "url,{json}" option form as post, with only the method set, so the request is sent as
     * HEAD.
     */
    fun head(url: String, headers: Map<String, String>?): StrResponse {
        val ur = UrlRequest(ctx, "$url," + JSONObject().put("method", "HEAD"))
        if (headers != null) ur.headers.putAll(headers)
        return ur.fetch()
    }
    fun head(url: String, headers: Map<String, String>?, timeout: Number?): StrResponse =
        head(url, headers)

    /**
     * 同步返回地址对应的内容，不是地址。
     * 缓存键用地址的 16 位 MD5 摘要；内容为空时不缓存。
     */
    @JvmOverloads
    fun cacheFile(url: String, saveTime: Number = 0): String {
        // The key is the middle 16 hex characters of the URL's MD5, so each URL string maps to its
        // own cache entry.
        val key = md5Encode16(url)
        // A blank cached value counts as a miss and triggers a new fetch.
        RuleContext.cache.get(key)?.takeIf { it.isNotBlank() }?.let { return it }
        val body = UrlRequest(ctx, url).fetch().body().orEmpty()
        // saveTime is truncated to an Int before being handed to the cache.
        if (body.isNotBlank()) RuleContext.cache.put(key, body, saveTime.toInt())
        return body
    }

    /**
     * 传来的是地址就下回来缓存了再读；传来的是相对路径就按缓存目录去找那个文件。
     * 只读本应用数据目录下的文件，不让脚本翻手机上别的文件。
     */
    fun importScript(path: String): String {
        // Any path starting with "http" (which includes "https") goes through cacheFile, so remote
        // scripts are cached by URL.
        if (path.startsWith("http")) return cacheFile(path)
        return runCatching {
            // Absolute paths are used as given. Relative paths resolve against the external cache
            // dir, or the internal cache dir when no external one exists.
            val f = if (path.startsWith("/")) File(path)
            else File(Store.app.externalCacheDir ?: Store.app.cacheDir, path)
            /** 只放行落在缓存目录上一级（应用自己的数据目录）里的路径;按整段目录名比较,
             *  不然同前缀的兄弟目录 startsWith 也会过关 */
            val cacheParent = Store.app.cacheDir.parentFile?.canonicalPath ?: ""
            // Without an external cache dir, the external root falls back to the internal one, so
            // only one root is checked.
            val extParent = Store.app.externalCacheDir?.parentFile?.canonicalPath ?: cacheParent
            // canonicalPath resolves "..", so a relative path like "../../x" is judged by where it
            // really lands.
            val p = f.canonicalPath
            fun inside(dir: String) = p == dir || p.startsWith(dir + File.separator)
            // A path outside both roots, an unreadable file, or any exception yields "" instead of
            // an error.
            if (inside(cacheParent) || inside(extParent)) f.readText() else ""
        }.getOrDefault("")
    }

    // ── 应用自身信息 ─────────────────────────────────────────

    fun getAppVersionName(): String = runCatching {
        // Any failure, or a null versionName, becomes "".
        Store.app.packageManager.getPackageInfo(Store.app.packageName, 0).versionName
    }.getOrNull().orEmpty()

    fun getAppVersionCode(): Long = runCatching {
        val info = Store.app.packageManager.getPackageInfo(Store.app.packageName, 0)
        // PackageInfoCompat reads the long version code on every API level; a failure returns 0.
        androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(info)
    }.getOrDefault(0L)

    /** "1"=浅色 "2"=深色。 */
    fun getThemeMode(): String = if (Browser.dark) "2" else "1"

    fun copyText(text: Any?) {
        // Stringified on the calling thread; the clipboard write and the confirmation toast run on
        // the main thread.
        val s = JsEngine.stringify(JsEngine.fromJs(text))
        main.post {
            val cm = Store.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                    as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("text", s))
            Toast.makeText(Store.app, "已复制", Toast.LENGTH_SHORT).show()
        }
    }

    // ── 弹浏览器并等待结果，返回内容 ──────────────────────────

    fun startBrowserAwait(url: String, title: String?): StrResponse =
        startBrowserAwait(url, title, true)

    /**
     * 弹浏览器并等待结果。refetchAfterSuccess 不生效。
     */
    fun startBrowserAwait(url: String, title: String?, refetchAfterSuccess: Boolean): StrResponse {
        // This call passes true as the fifth flag and uses Browser.open's return value as the page
        // body of the response.
        val html = Browser.open(url, title ?: "", null, false, true, this)
        return StrResponse(url, html)
    }
    fun startBrowserAwait(url: String, title: String?, refetchAfterSuccess: Boolean, html: String?): StrResponse {
        // Like the three-argument form, but a non-blank html is passed on; refetchAfterSuccess is
        // still ignored.
        val h = Browser.open(url, title ?: "", html?.takeIf { it.isNotBlank() },
            false, true, this)
        return StrResponse(url, h)
    }

    /** 以阅读模式打开浏览器，不等结果 */
    fun showReadingBrowser(url: String, title: String?) {
        // Reading mode sets the fourth flag to true and the fifth to false, and the return value
        // is discarded.
        Browser.open(url, title ?: "", null, true, false, this)
    }

    /**
     * config 是个 JSON,只用其中的 heightPercentage(取不到时为 0.8);preloadJs 不用。
     */
    fun showBrowser(url: String, html: String?, preloadJs: String?, config: String?) {
        // Both a missing key and a malformed or null config fall back to 0.8.
        val heightPercentage = runCatching {
            JSONObject(config ?: "{}").optDouble("heightPercentage", 0.8)
        }.getOrDefault(0.8)
        Browser.open(url, "", html, true, false, this, heightPercentage)
    }

    fun getAppVariant(): String = "baozou"

    /**
     * 只通知 Dart 端刷新登录状态,data 不用。
     */
    fun upLoginData(data: Any?) {
        // The data argument is not used; only the source URL is sent with the refresh request.
        LegadoHost.notifyDart("refreshLogin", ctx.source.bookSourceUrl)
    }

    /** 交给系统打开链接。打不开就提示一下,不抛错。 */
    fun openUrl(url: String) {
        // Posted to the main thread. FLAG_ACTIVITY_NEW_TASK is required because the activity is
        // started from the application context, not an activity.
        main.post {
            runCatching {
                Store.app.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { Toast.makeText(Store.app, "打不开这个链接", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * 在后台线程里等待指定时间后执行 JS 回调。延时限制在 0 到 60 秒之间,
     * 回调出错只记日志。
     */
    fun postDelayed(fn: Any?, delayMillis: Number) {
        // A non-function argument is ignored without an error.
        val f = fn as? org.mozilla.javascript.Function ?: return
        // The delay is clamped, so -5 becomes 0 and 90,000 becomes 60,000.
        val ms = delayMillis.toLong().coerceIn(0, 60_000)
        // Each call starts its own thread, which sleeps and then runs the callback with its parent
        // scope as both scope and this, with no arguments.
        Thread {
            Thread.sleep(ms)
            runCatching {
                JsEngine.use { f.call(it, f.parentScope, f.parentScope, emptyArray()) }
            }.onFailure { Log.e("Legado", "延时执行的脚本出错：${it.message}") }
        }.start()
    }

    // ── 通知 Dart 端:刷新发现页、搜索 ───────────────────────

    fun refreshExplore() {
        // The current source URL is sent so the Dart side knows which explore page to refresh.
        LegadoHost.notifyDart("refreshExplore", ctx.source.bookSourceUrl)
    }
    fun searchBook(key: String?) {
        LegadoHost.notifyDart("search", key ?: "")
    }
    /**
     * The source argument is not used, so this behaves exactly like the one-argument form.
     */
    fun searchBook(key: String?, source: Any?) {
        LegadoHost.notifyDart("search", key ?: "")
    }

    // ── 其他工具 ────────────────────────────────────────────

    /** 设备标识 */
    fun androidId(): String =
        android.provider.Settings.Secure.getString(Store.app.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID) ?: ""

    /**
     * A random (version 4) UUID in the standard 36-character hyphenated form.
     */
    fun randomUUID(): String = java.util.UUID.randomUUID().toString()

    /** 编码默认 Base64.NO_WRAP(不换行),解码默认 DEFAULT;要别的用 flags 显式传 */
    @JvmOverloads
    fun base64Encode(str: String?, flags: Int = android.util.Base64.NO_WRAP): String =
        android.util.Base64.encodeToString((str ?: "").toByteArray(Charsets.UTF_8), flags)
    /**
     * Input that is not valid Base64 makes android.util.Base64.decode throw
     * IllegalArgumentException. The decoded bytes are read as UTF-8.
     */
    @JvmOverloads
    fun base64Decode(str: String?, flags: Int = android.util.Base64.DEFAULT): String =
        String(android.util.Base64.decode(str ?: "", flags), Charsets.UTF_8)
    /**
     * Returns raw bytes for binary payloads such as ciphertext, using the DEFAULT flag.
     */
    fun base64DecodeToByteArray(str: String?): ByteArray =
        android.util.Base64.decode(str ?: "", android.util.Base64.DEFAULT)

    fun hexDecodeToString(hex: String?): String = String(hexDecodeToByteArray(hex), Charsets.UTF_8)

    /**
     * Two characters form one byte, so an odd trailing character is dropped: "4a6" yields a single
     * byte, 0x4a. Any non-hex pair throws NumberFormatException.
     */
    fun hexDecodeToByteArray(hex: String?): ByteArray {
        val s = hex ?: ""
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Hex of the string's UTF-8 bytes, built by UrlRequest.hex.
     */
    fun hexEncodeToString(str: String?): String =
        UrlRequest.hex((str ?: "").toByteArray(Charsets.UTF_8))

    /**
     * URLEncoder produces form encoding, so spaces become "+"; swapping them for "%20" turns "a b"
     * into "a%20b". A literal "+" is already "%2B" and stays unchanged.
     */
    @JvmOverloads
    fun encodeURI(str: String?, enc: String = "UTF-8"): String =
        java.net.URLEncoder.encode(str ?: "", enc).replace("+", "%20")

    /**
     * Because this is form decoding, a "+" in the input decodes to a space.
     */
    fun decodeURI(str: String?): String = java.net.URLDecoder.decode(str ?: "", "UTF-8")

    fun md5Encode(str: String?): String = digestHex(str, "MD5")
    /**
     * Takes characters 8 to 23 of the 32-character MD5 hex, the middle 16; cacheFile uses this as
     * its key.
     */
    fun md5Encode16(str: String?): String = md5Encode(str).substring(8, 24)

    /**
     * The algorithm name goes to MessageDigest.getInstance, so an unknown name throws
     * NoSuchAlgorithmException.
     */
    fun digestHex(data: String?, algorithm: String): String =
        UrlRequest.hex(MessageDigest.getInstance(algorithm).digest((data ?: "").toByteArray(Charsets.UTF_8)))
    fun digestBase64Str(data: String?, algorithm: String): String =
        android.util.Base64.encodeToString(
            MessageDigest.getInstance(algorithm).digest((data ?: "").toByteArray(Charsets.UTF_8)),
            android.util.Base64.NO_WRAP)

    /**
     * The key's UTF-8 bytes, labelled with the same algorithm name, initialise the Mac; the output
     * is the hex of the tag.
     */
    fun HMacHex(data: String, algorithm: String, key: String): String {
        val mac = javax.crypto.Mac.getInstance(algorithm)
        mac.init(javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), algorithm))
        return UrlRequest.hex(mac.doFinal(data.toByteArray(Charsets.UTF_8)))
    }
    /**
     * Same tag as HMacHex, encoded as Base64 without line breaks.
     */
    fun HMacBase64(data: String, algorithm: String, key: String): String {
        val mac = javax.crypto.Mac.getInstance(algorithm)
        mac.init(javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), algorithm))
        return android.util.Base64.encodeToString(
            mac.doFinal(data.toByteArray(Charsets.UTF_8)), android.util.Base64.NO_WRAP)
    }

    /**
     * AES 加解密的公共部分,下面几个 aes* 函数都走这里。
     * iv 为 null/空 或 transformation 是 ECB 时不带 IV。
     */
    private fun aes(mode: Int, data: ByteArray, key: String, transformation: String,
                    iv: String?): ByteArray {
        // The key bytes are the key string's UTF-8 bytes, so AES requires them to be 16, 24 or 32
        // bytes long, or init throws.
        val cipher = javax.crypto.Cipher.getInstance(transformation)
        val spec = javax.crypto.spec.SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        // ECB takes no IV, so a given iv is ignored for ECB. For CBC-style modes the IV's UTF-8
        // bytes must be 16 bytes long.
        if (iv.isNullOrEmpty() || transformation.contains("ECB", ignoreCase = true)) {
            cipher.init(mode, spec)
        } else {
            cipher.init(mode, spec,
                javax.crypto.spec.IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
        }
        return cipher.doFinal(data)
    }

    fun aesDecodeToString(str: String, key: String, transformation: String, iv: String?): String {
        /** 密文按 ISO_8859_1 塞在 str 里 */
        val data = str.toByteArray(Charsets.ISO_8859_1)
        return String(aes(javax.crypto.Cipher.DECRYPT_MODE, data, key, transformation, iv),
            Charsets.UTF_8)
    }
    /**
     * Base64 input decoded with DEFAULT, then decrypted; the plaintext is read as UTF-8.
     */
    fun aesBase64DecodeToString(str: String, key: String, transformation: String, iv: String?): String {
        val data = android.util.Base64.decode(str, android.util.Base64.DEFAULT)
        return String(aes(javax.crypto.Cipher.DECRYPT_MODE, data, key, transformation, iv),
            Charsets.UTF_8)
    }
    /**
     * Uses hexDecodeToByteArray, so an odd final hex digit is dropped before decryption.
     */
    fun aesHexDecodeToString(str: String, key: String, transformation: String, iv: String?): String =
        String(aes(javax.crypto.Cipher.DECRYPT_MODE, hexDecodeToByteArray(str), key, transformation, iv),
            Charsets.UTF_8)
    /**
     * UTF-8 plaintext in, NO_WRAP Base64 ciphertext out; aesEncodeToHexString below differs only
     * in the hex output.
     */
    fun aesEncodeToBase64String(data: String, key: String, transformation: String, iv: String?): String =
        android.util.Base64.encodeToString(
            aes(javax.crypto.Cipher.ENCRYPT_MODE, data.toByteArray(Charsets.UTF_8),
                key, transformation, iv), android.util.Base64.NO_WRAP)
    fun aesEncodeToHexString(data: String, key: String, transformation: String, iv: String?): String =
        UrlRequest.hex(aes(javax.crypto.Cipher.ENCRYPT_MODE, data.toByteArray(Charsets.UTF_8),
            key, transformation, iv))

    /** Date、数字、数字字符串都接;别的按当前时间 */
    fun timeFormat(time: Any?): String {
        val t = JsEngine.fromJs(time)
        // A Date or a number is taken as epoch milliseconds. A numeric string is parsed as a
        // double and then truncated; any other string gives the current time.
        val date = when (t) {
            is java.util.Date -> t
            is Number -> java.util.Date(t.toLong())
            is String -> t.toDoubleOrNull()?.let { java.util.Date(it.toLong()) } ?: java.util.Date()
            else -> java.util.Date()
        }
        // The pattern is fixed and uses the device's default locale and time zone, so 0 prints as
        // local time at the epoch.
        return java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.getDefault())
            .format(date)
    }

    /** sh 是时区偏移(小时) */
    fun timeFormatUTC(time: Long, format: String, sh: Int): String {
        // The TimeZone starts as UTC and only its raw offset is replaced. For example, sh = 8
        // gives 28,800,000 ms, and time 0 formats as 08:00 with "HH:mm".
        val tz = java.util.TimeZone.getTimeZone("UTC")
        tz.rawOffset = sh * 3600_000
        return java.text.SimpleDateFormat(format, java.util.Locale.getDefault()).apply { timeZone = tz }
            .format(java.util.Date(time))
    }

    /** 用 Html 抽出纯文本。 */
    fun htmlFormat(str: String?): String = Html.toText(str ?: "")

    /** 繁体转简体。 */
    fun t2s(text: String?): String = Transliterator.getInstance("Hant-Hans").transliterate(text ?: "")
    /**
     * The simplified-to-traditional counterpart of t2s, built from the ICU "Hans-Hant" transform
     * ID.
     */
    fun s2t(text: String?): String = Transliterator.getInstance("Hans-Hant").transliterate(text ?: "")

    /** 让 Dart 端重新显示登录表单。 */
    fun reLoginView() {
        // Sends the same "refreshLogin" message, with the source URL, as upLoginData.
        LegadoHost.notifyDart("refreshLogin", ctx.source.bookSourceUrl)
    }

    /** 章节标题里的中文数字换成阿拉伯数字：第一百二十三章 → 第123章。 */
    fun toNumChapter(s: String?): String? =
        s?.replace(Regex("(?<=第)[零〇一二两三四五六七八九十百千万亿]+(?=[章节卷集部篇回话])")) { chineseNumber(it.value).toString() }

    /**
     * digit maps 零 to 九 by position, and also 两 to 2 and 〇 to 0; any other char gives -1. 十 with
     * no preceding digit counts as one ten, so 十五 gives 10 + 5 = 15.
     */
    private fun chineseNumber(s: String): Long {
        val digit = { c: Char -> "零一二三四五六七八九".indexOf(c).takeIf { it >= 0 } ?: if (c == '两') 2 else if (c == '〇') 0 else -1 }
        // 没有十百千万的写法逐位读：一〇二 → 102。
        if (s.all { digit(it) >= 0 }) return s.fold(0L) { n, c -> n * 10 + digit(c) }
        // Units below 万 add to section. 万 moves section into total, and 亿 scales everything so
        // far. For 一百二十三: 百 gives section 100, 十 adds 20, and the final 三 is left in num, so the
        // result is 123.
        var total = 0L
        var section = 0L
        var num = 0L
        for (c in s) {
            when (c) {
                '十' -> { section += (if (num == 0L) 1 else num) * 10; num = 0 }
                '百' -> { section += num * 100; num = 0 }
                '千' -> { section += num * 1000; num = 0 }
                '万' -> { total += (section + num) * 10_000; section = 0; num = 0 }
                '亿' -> { total = (total + section + num) * 100_000_000; section = 0; num = 0 }
                else -> num = digit(c).toLong()
            }
        }
        // Adds any trailing digit still in num. For 一万二千: 万 sets total 10,000 and 千 sets section
        // 2,000, so the result is 12,000.
        return total + section + num
    }
}
