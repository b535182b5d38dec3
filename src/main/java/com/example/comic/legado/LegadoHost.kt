/*
 * Serves the `comic/legado` Flutter channel: each call from Dart runs on a worker pool, fetches
 * pages through UrlRequest, extracts fields with RuleContext rules, and posts exactly one success
 * or error back on the main thread. Parsed sources live in a synchronized map keyed by
 * bookSourceUrl, so `load` must come before any call that passes that id. Book data moves as plain
 * maps: search or explore yields book maps, info fills them and sets tocUrl, toc returns chapters
 * that carry their own baseUrl, and content reads pages starting from a chapter's url. `register`
 * must run first, because it initialises Store and Browser and sets the channel that notifyDart
 * uses.
 */
package com.example.comic.legado

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.RhinoException

/**
 * Dart 一侧 `comic/legado` 频道的宿主端。
 *
 * 加载过的阅读源按 id 留在 [sources] 里；搜索、发现、详情、目录、正文和登录
 * 都扔进 [pool] 在主线程之外执行，结果再切回主线程回调 Dart。
 */
object LegadoHost : MethodChannel.MethodCallHandler {
    /**
     * A cached pool lets several calls run at once on separate threads, so anything shared between
     * handlers, such as the sources map, must tolerate concurrent access.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * MethodChannel replies and invokeMethod are posted through this main-looper handler rather
     * than called from pool threads.
     */
    private val main = Handler(Looper.getMainLooper())

    /** register 时建好的通道；建好以前为 null。 */
    private var channel: MethodChannel? = null

    /**
     * 主动把一个事件推给 Dart。
     *
     * 在主线程上调用；频道还没建好时事件直接丢弃。
     */
    fun notifyDart(event: String, arg: String) {
        // The channel is read when the posted block runs, not when notifyDart is called.
        main.post { channel?.invokeMethod(event, arg) }
    }

    /** 初始化存储和浏览器，建好 `comic/legado` 频道并接管它的调用。 */
    fun register(activity: Activity, messenger: BinaryMessenger) {
        // Store and Browser are set up before the handler is attached, because exportStore,
        // importStore and openBrowser depend on them.
        Store.init(activity)
        // A weak reference means this singleton does not keep the activity alive.
        Browser.activity = WeakReference(activity)
        val ch = MethodChannel(messenger, "comic/legado")
        ch.setMethodCallHandler(this)
        // Assigned last, so notifyDart events posted before this point find a null channel and are
        // dropped.
        channel = ch
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        pool.execute {
            try {
                // Each branch's value becomes the reply; branches that evaluate to null answer
                // Dart with success(null).
                val reply = when (call.method) {
            "load" -> load(call.argument<String>("json")!!)
            "search" -> source(call).let {
                // A missing key searches for the empty string, and a missing page defaults to 1.
                search(it, call.argument<String>("key").orEmpty(), call.argument<Int>("page") ?: 1)
            }
            "explore" -> source(call).let {
                explore(it, call.argument<String>("url").orEmpty(), call.argument<Int>("page") ?: 1)
            }
            "exploreKinds" -> exploreKinds(source(call))
            "info" -> info(source(call), call.argument("book"))
            "toc" -> toc(source(call), call.argument("book"))
            "content" ->
                content(
                    source(call),
                    call.argument("book"),
                    call.argument("chapter"),
                    call.argument<Boolean>("quiet") == true,
                )
            "click" -> click(call)
            "remove" -> sources.remove(call.argument<String>("id")) != null
            "login" -> login(source(call), call.argument("action"), call.argument("info"))
            "loginUi" -> loginUi(source(call))
            // 导出存储里所有字符串类型的值。
            "exportStore" -> Store.prefs.all.mapNotNull { e ->
                (e.value as? String)?.let { e.key to it }
            }.toMap()
            // 把导出的键值原样写回存储。
            "importStore" -> {
                // Keys absent from the imported map keep their stored values; only the given keys
                // are overwritten.
                val data = call.argument<Map<String, String>>("data") ?: emptyMap()
                val editor = Store.prefs.edit()
                for ((k, v) in data) editor.putString(k, v)
                editor.apply()
                null
            }
            "proxy" -> {
                val id = call.argument<String>("id").orEmpty()
                val type = call.argument<String>("type")
                if (type == null) {
                    // A null type clears the proxy for this id; a missing id uses the empty-string
                    // key.
                    UrlRequest.proxies.remove(id)
                } else {
                    // Any type other than exactly "http" is stored as SOCKS, and a missing port
                    // becomes 0.
                    UrlRequest.proxies[id] = UrlRequest.SourceProxy(
                        socks = type != "http",
                        host = call.argument<String>("host").orEmpty(),
                        port = call.argument<Int>("port") ?: 0,
                        user = call.argument<String>("user").orEmpty(),
                        pass = call.argument<String>("pass").orEmpty(),
                    )
                }
                null
            }
            // 浏览器窗口的主题色和深色模式。
            "theme" -> {
                // The value is read as Number so Dart ints arriving as Integer or Long both work.
                Browser.accent = call.argument<Number>("accent")?.toInt() ?: 0x2F7CF6
                Browser.dark = call.argument<Boolean>("dark") == true
                null
            }
            "openBrowser" -> {
                // Blank html counts as none.
                val html = call.argument<String>("html").takeUnless { it.isNullOrBlank() }
                // The api comes from a RuleContext for the source, so this call also fails when
                // the id is not loaded.
                Browser.open(
                    call.argument<String>("url").orEmpty(),
                    call.argument<String>("title").orEmpty(),
                    html,
                    false,
                    false,
                    RuleContext(source(call)).api,
                )
                null
            }
            else -> throw NotImplementedError(call.method)
                }
                // The reply is computed fully on the pool thread, then only the success callback
                // is sent to the main thread.
                main.post { result.success(reply) }
            } catch (th: Throwable) {
                // Error 也得兜住，否则 Dart 那边收不到回调。
                Log.e("Legado", "${call.method} 失败", th)
                // Walks the cause chain to its innermost exception; for example, a
                // RuntimeException wrapping an IOException("timeout") is reported as "timeout".
                val root = generateSequence(th) { it.cause }.last()
                // Script errors use the top-level RhinoException's details instead of the root
                // cause's message.
                val msg = (th as? RhinoException)?.details()
                    // 空白的消息换成异常类名。
                    ?: root.message?.takeIf { it.isNotBlank() }
                    ?: root.javaClass.simpleName
                main.post { result.error("legado", msg, null) }
            }
        }
    }

    /**
     * Keyed by bookSourceUrl, so loading a source with the same url replaces the earlier one.
     * Every handler reads this map from a pool thread, not the main thread, so it is synchronized.
     */
    private val sources: MutableMap<String, BookSource> = Collections.synchronizedMap(HashMap())
    /**
     * An unknown or missing id throws here, and onMethodCall turns that into a "legado" error for
     * Dart.
     */
    private fun source(call: MethodCall): BookSource =
        sources[call.argument<String>("id")] ?: error("阅读源还没有加载")

    /** 解析并留下书源；返回 id 和后续查询要用的属性。 */
    private fun load(json: String): Map<String, Any?> {
        val s = BookSource(JSONObject(json))
        // A source with a blank url is rejected before it is stored, so every map key is
        // non-blank.
        check(s.bookSourceUrl.isNotBlank()) { "不是有效的阅读源" }
        sources[s.bookSourceUrl] = s
        // hasLogin is true when either loginUrl or loginUi is set.
        return mapOf(
            "id" to s.bookSourceUrl,
            "name" to s.bookSourceName,
            "group" to s.bookSourceGroup,
            "type" to s.bookSourceType,
            "hasLogin" to
                (s.loginUrl.isNotBlank() || s.loginUi.isNotBlank()),
            "hasExplore" to s.exploreUrl.isNotBlank(),
            "comment" to s.bookSourceComment,
        )
    }

    private fun search(s: BookSource, key: String, page: Int): List<Map<String, Any?>> {
        // Fails before any request when the source has no search url.
        check(s.searchUrl.isNotBlank()) { "这个阅读源不支持搜索" }
        // The seed baseUrl is used only when the source url starts with "http"; otherwise it is
        // empty.
        val ctx = RuleContext(s).apply { baseUrl = s.bookSourceUrl.takeIf { it.startsWith("http") }.orEmpty() }
        val resp = UrlRequest(ctx, s.searchUrl, key = key, page = page).fetch()
        // From here on, relative links in the results resolve against the response url, not the
        // source url.
        ctx.baseUrl = resp.url()
        ctx.content = resp.body()
        return books(ctx, "ruleSearch")
    }

    private fun explore(s: BookSource, url: String, page: Int): List<Map<String, Any?>> {
        val ctx = RuleContext(s).apply { baseUrl = s.bookSourceUrl.takeIf { it.startsWith("http") }.orEmpty() }
        val req = UrlRequest(ctx, url, page = page)
        // An explore url that the request turns into a blank address gives an empty list, and no
        // fetch is made.
        if (req.url.isBlank()) return emptyList() // 没有可请求的地址，当空
        val resp = req.fetch()
        ctx.baseUrl = resp.url()
        ctx.content = resp.body()
        // 没有发现页列表规则时沿用搜索规则。
        return books(ctx, if (s.rule("ruleExplore", "bookList").isBlank()) "ruleSearch" else "ruleExplore")
    }

    /**
     * 发现页分类列表。exploreUrl 可以是一段脚本，在这里先求值。
     * 两种给法都接：JSON 数组 / 每行 `标题::地址`。
     */
    private fun exploreKinds(s: BookSource): List<Map<String, Any?>> {
        // An empty exploreUrl returns from the function at once.
        val str = s.exploreUrl.trim().ifEmpty { return emptyList() }
        val ctx = RuleContext(s)
        ctx.quiet = true
        val json = when {
            // 脚本取到最后一个 `<` 为止，没有 `<` 时取到末尾。
            str.startsWith("<js>", true) ->
                str.substring(4).substringBeforeLast("<")
                    .let { JsEngine.stringify(ctx.evalJs(it, null)).trim() }
            str.startsWith("@js:", true) ->
                JsEngine.stringify(ctx.evalJs(str.substring(4), null)).trim()
            else -> str
        }
        // Only output that begins with "[" after trimming is parsed as JSON; everything else is
        // read as lines.
        if (json.startsWith("[")) {
            // JSON 数组：每项取 title 和 url。
            return JSONArray(json).toList().filterIsInstance<Map<*, *>>().map {
                // Titles are stringified, so numeric titles survive, but a url that is not a
                // string becomes "".
                mapOf("title" to (it["title"] ?: "").toString(), "url" to (it["url"] as? String ?: ""))
            }
        }
        // 每行（或 && 分隔）一对，左边标题右边地址。
        return json.split("&&", "\n").mapNotNull { line ->
            val i = line.indexOf("::").takeIf { it >= 0 } ?: return@mapNotNull null
            mapOf("title" to line.substring(0, i).trim(), "url" to line.substring(i + 2).trim())
        }
    }

    private fun books(ctx: RuleContext, group: String): List<Map<String, Any?>> {
        val s = ctx.source
        // One Book is built per element the bookList rule returns.
        return ctx.getElements(s.rule(group, "bookList")).mapNotNull { el ->
            val b = Book().apply {
                origin = s.bookSourceUrl
                originName = s.bookSourceName
                type = s.defaultBookType
            }
            // The new book is set on the context before its field rules run, so those rules
            // evaluate against the current book.
            ctx.book = b
            b.name = ctx.getString(s.rule(group, "name"), el)
            // An entry whose name rule gives a blank string is skipped entirely.
            if (b.name.isBlank()) return@mapNotNull null
            b.author = ctx.getString(s.rule(group, "author"), el)
            b.kind = ctx.getStringList(s.rule(group, "kind"), el).joinToString(",")
            b.wordCount = ctx.getString(s.rule(group, "wordCount"), el)
            b.latestChapterTitle = ctx.getString(s.rule(group, "lastChapter"), el)
            b.intro = Html.toText(ctx.getString(s.rule(group, "intro"), el))
            b.coverUrl = ctx.getString(s.rule(group, "coverUrl"), el, true)
            // When no book url is found, the result page url is used.
            b.bookUrl = ctx.getString(s.rule(group, "bookUrl"), el, true).ifBlank { ctx.baseUrl }
            b.toMap()
        }
    }

    private fun info(s: BookSource, map: Map<String, Any?>?): Map<String, Any?> {
        // The book map from Dart is the starting point; below, each field is overwritten only when
        // its rule yields a non-blank value.
        val b = Book.from(map, s)
        val ctx = RuleContext(s, b)
        val resp = UrlRequest(ctx, b.bookUrl).fetch()
        ctx.baseUrl = resp.url()
        ctx.content = resp.body()
        // A non-blank init rule narrows the content to one element before the other rules run.
        s.rule("ruleBookInfo", "init").takeIf { it.isNotBlank() }
            ?.let { ctx.content = ctx.getElement(it) }
        ctx.getString(s.rule("ruleBookInfo", "name")).takeIf { it.isNotBlank() }?.let { b.name = it }
        ctx.getString(s.rule("ruleBookInfo", "author")).takeIf { it.isNotBlank() }?.let { b.author = it }
        ctx.getStringList(s.rule("ruleBookInfo", "kind")).takeIf { it.isNotEmpty() }
            ?.let { b.kind = it.joinToString(",") }
        ctx.getString(s.rule("ruleBookInfo", "wordCount")).takeIf { it.isNotBlank() }?.let { b.wordCount = it }
        ctx.getString(s.rule("ruleBookInfo", "lastChapter")).takeIf { it.isNotBlank() }
            ?.let { b.latestChapterTitle = it }
        ctx.getString(s.rule("ruleBookInfo", "intro")).takeIf { it.isNotBlank() }
            ?.let { b.intro = Html.toText(it) }
        ctx.getString(s.rule("ruleBookInfo", "coverUrl"), isUrl = true).takeIf { it.isNotBlank() }
            ?.let { b.coverUrl = it }
        // With no toc url, the table of contents is read from the book page.
        b.tocUrl = ctx.getString(s.rule("ruleBookInfo", "tocUrl"), isUrl = true).ifBlank { b.bookUrl }
        return b.toMap()
    }

    private fun toc(s: BookSource, map: Map<String, Any?>?): Map<String, Any?> {
        val b = Book.from(map, s)
        val ctx = RuleContext(s, b)
        val chapters = ArrayList<Map<String, Any?>>()
        val seen = HashSet<String>()
        // Falls back to bookUrl when toc is called with a book that never went through info.
        var url = b.tocUrl.ifBlank { b.bookUrl }
        // 目录可能拆多页；留个上限免得 nextTocUrl 出错时原地空循环。
        var page = 0
        // The page test comes first, so at most 60 pages load; a blank url or one already fetched
        // also ends the loop.
        while (page++ < 60 && url.isNotBlank() && seen.add(url)) {
            val resp = UrlRequest(ctx, url).fetch()
            ctx.baseUrl = resp.url()
            ctx.content = resp.body()
            // The fetched body is held so that nextTocUrl below is read from this page.
            val doc = ctx.content
            for (el in ctx.getElements(s.rule("ruleToc", "chapterList"))) {
                val c = Chapter()
                c.title = ctx.getString(s.rule("ruleToc", "chapterName"), el)
                if (c.title.isBlank()) continue
                c.isVolume = truthy(ctx.getString(s.rule("ruleToc", "isVolume"), el))
                var chUrl = ctx.getString(s.rule("ruleToc", "chapterUrl"), el, true)
                // 没有地址时，分卷用标题加序号，其余用当前页地址。
                if (chUrl.isBlank()) chUrl = if (c.isVolume) c.title + chapters.size else ctx.baseUrl
                c.url = chUrl
                c.isVip = truthy(ctx.getString(s.rule("ruleToc", "isVip"), el))
                c.isPay = truthy(ctx.getString(s.rule("ruleToc", "isPay"), el))
                c.tag = ctx.getString(s.rule("ruleToc", "updateTime"), el).ifBlank { null }
                // The index runs across every page, so chapters from page two continue the
                // numbering.
                c.index = chapters.size
                // Each chapter keeps the page it was found on, and content resolves relative urls
                // against it.
                c.baseUrl = ctx.baseUrl
                chapters.add(c.toMap())
            }
            // A blank next url, or one already seen, ends the loop on the next check.
            url = ctx.getString(s.rule("ruleToc", "nextTocUrl"), doc, true)
        }
        // A table of contents with no named chapters is an error, not an empty result.
        check(chapters.isNotEmpty()) { "目录是空的" }
        b.totalChapterNum = chapters.size
        return mapOf("book" to b.toMap(), "chapters" to chapters)
    }

    /** 规则取到的标记串：空白、"false"、"0"、"null" 都算假。 */
    private fun truthy(text: String): Boolean =
        text.isNotBlank() && text != "false" && text != "0" && text != "null"

    private fun content(
        s: BookSource,
        bookMap: Map<String, Any?>?,
        chapterMap: Map<String, Any?>?,
        quiet: Boolean,
    ): Map<String, Any?> {
        val b = Book.from(bookMap, s)
        // Chapter.from can return null, and content cannot run without a chapter.
        val c = Chapter.from(chapterMap) ?: error("缺少章节信息")
        val nextHint = chapterMap?.get("next") as? String // 下一章的地址，分页翻到它就停。
        val ctx = RuleContext(s, b, c)
        ctx.nextChapterUrl = nextHint
        // 需要浏览器时先不打开，随结果一起带回。
        ctx.deferBrowser = true
        ctx.quiet = quiet
        ctx.title = c.title
        // 相对地址按章节所在的目录页解析，没有时用目录地址。
        ctx.baseUrl = c.baseUrl.ifBlank { b.tocUrl }
        var url = c.url
        val text = StringBuilder()
        var pageTitle: String? = null
        val seen = HashSet<String>()
        // 正文分页最多翻 30 页，地址重复就停。
        var page = 0
        // At most 30 pages are read, and a repeated or blank url stops earlier.
        while (page++ < 30 && url.isNotBlank() && seen.add(url)) {
            val resp = UrlRequest(ctx, url).fetch()
            ctx.baseUrl = resp.url()
            ctx.content = resp.body()
            val doc = ctx.content
            // 规则出错时，若服务器返回的不是成功状态，改报 HTTP 状态码。
            val piece = try {
                ctx.getString(s.rule("ruleContent", "content"), doc)
            } catch (e: Throwable) {
                // If the response was successful, the rule's own error is rethrown; otherwise the
                // HTTP status is reported.
                if (resp.isSuccessful()) throw e
                error("书源的服务器返回了 HTTP ${resp.code()}，这个书源的接口可能已经失效")
            }
            // Pages are joined with a single newline and no leading one.
            if (text.isNotEmpty()) text.append('\n')
            text.append(piece)
            if (pageTitle == null) {
                // The title comes from the first page where the title rule gives non-blank text.
                pageTitle = ctx.getString(s.rule("ruleContent", "title"), doc).ifBlank { null }
            }
            val next = ctx.getString(s.rule("ruleContent", "nextContentUrl"), doc, true)
            // 下一页就是下一章的地址时，不接着翻了。
            if (!nextHint.isNullOrBlank() && next == nextHint) break
            url = next
        }
        var body = text.toString()
        // 正文规则：`##正则##替换成`，替换所有匹配。
        s.rule("ruleContent", "replaceRegex").let { raw ->
            if (raw.startsWith("##")) {
                // "##ad\d+##" splits into ["ad\d+", ""], and "##foo##bar" into ["foo", "bar"]; a
                // missing replacement means the match is deleted.
                val parts = raw.substring(2).split("##")
                // An invalid pattern leaves the body unchanged.
                runCatching { body = body.replace(Regex(parts[0]), parts.getOrElse(1) { "" }) }
            }
        }
        // HTML conversion runs after the regex replacement, so the pattern sees raw markup.
        return mapOf("text" to Html.toText(body), "title" to pageTitle, "book" to b.toMap(), "browser" to ctx.pendingBrowser)
    }

    /** 在书籍和章节的上下文里执行一段按钮脚本。 */
    private fun click(call: MethodCall): Any? {
        val s = source(call)
        // The chapter may be null here when Dart sends none.
        val ctx = RuleContext(s, Book.from(call.argument("book"), s), Chapter.from(call.argument("chapter")))
        // The script's value is discarded, and Dart always receives null.
        ctx.evalJs(call.argument<String>("js").orEmpty(), null)
        return null
    }

    /**
     * 登录表单：`loginUi` 是脚本还是一条静态 JSON，都在这里算成表单行。
     */
    private fun loginUi(s: BookSource): Map<String, Any?> {
        val raw = s.loginUi.trim()
        // 以 `@js:` 或 `<js>` 开头的是脚本。
        val js = raw.startsWith("@js:", true) || raw.startsWith("<js>", true)
        val ctx = RuleContext(s)
        val stored: Map<String, String> = s.loginInfoMap ?: emptyMap()
        val json = if (js) {
            // "@js:" is stripped by its four characters; a "<js>" body is cut at the last "<".
            val body = if (raw.startsWith("@")) raw.substring(4)
            else raw.substring(4).substringBeforeLast("<")
            // loginJs is prepended so functions it defines are visible, and the stored login
            // values are passed in.
            JsEngine.stringify(ctx.evalJs((s.loginJs ?: "") + "\n" + body, stored)).trim()
        } else raw
        // An empty result gives no rows; text that is not strict JSON is wrapped in parentheses
        // and evaluated, so an array literal with single quotes still parses.
        val list = if (json.isEmpty()) emptyList()
        else runCatching { JSONArray(json).toList() }.getOrElse {
            // 不是严格的 JSON 时当 JS 字面量求值。
            JsEngine.fromJs(JsEngine.eval(s, "($json)", mapOf())) as? List<*> ?: emptyList<Any>()
        }

        // 显示名：viewName 为空用 name；带引号的字面量取引号里的内容；
        // 其余当脚本求值，出错时退回 name。
        fun label(r: Map<*, *>): String {
            // Non-string viewName values are treated as empty.
            val viewName = (r["viewName"] as? String)?.trim().orEmpty()
            if (viewName.isEmpty()) return (r["name"] ?: "").toString()
            // A quoted literal such as 'User name' gives User name; quotes must match, and the
            // text cannot contain quotes or backslashes.
            Regex("""^(['"])([^'"\\]*)\1$""").find(viewName)?.let { return it.groupValues[2] }
            // Any other viewName is run as script; if it throws, the row name is shown instead.
            return runCatching { JsEngine.stringify(ctx.evalJs((s.loginJs ?: "") + "\n" + viewName, stored)) }
                .getOrElse { (r["name"] ?: "").toString() }
        }

        return mapOf(
            "rows" to list.filterIsInstance<Map<*, *>>().map { r ->
                mapOf(
                    "name" to (r["name"] ?: "").toString(),
                    "label" to label(r),
                    "type" to (r["type"] ?: "text").toString(),
                    "action" to (r["action"] as? String),
                    "chars" to (r["chars"] as? List<*>)?.map { it.toString() },
                    "default" to r["default"]?.toString(),
                    // 宽度百分比，没给时为 -1。
                    "span" to (((r["style"] as? Map<*, *>)?.get("layout_flexBasisPercent") as? Number)?.toDouble() ?: -1.0),
                )
            },
            // 存过的值原样发回去。
            "info" to (s.loginInfoMap ?: emptyMap<String, String>()),
            "loginUrl" to s.loginUrl.takeIf { it.startsWith("http") },
            "scripted" to js,
        )
    }

    /**
     * 保存登录表单，再按 action 打开网页或执行登录脚本。
     *
     * 没有 action 时调用源脚本里的 `login` 函数；没有脚本但有登录网址时打开网页等待登录。
     */
    private fun login(s: BookSource, action: String?, info: Map<String, Any?>?): Map<String, String> {
        // The form is saved before any action runs, so values persist even if the login script
        // throws.
        val logged = LinkedHashMap<String, Any?>(info ?: emptyMap())
        s.putLoginInfo(JSONObject(logged).toString())
        val js = s.loginJs
        val ctx = RuleContext(s)
        when {
            // 没有脚本只有网址：打开网页，等登录完成。
            action == null && js == null && s.loginUrl.startsWith("http") ->
                ctx.api.startBrowserAwait(s.loginUrl, s.bookSourceName)
            // With a script present and no action, the script's login function is called, or an
            // error is thrown if none is defined.
            action == null -> ctx.evalJs(
                (js ?: "") + "\nif (typeof login == 'function') { login.apply(this) }" +
                    " else { throw new Error('这个阅读源没有登录功能') }",
                logged,
            )
            action.startsWith("http") -> ctx.api.startBrowser(action, s.bookSourceName)
            // A blank action only saves the form.
            action.isNotBlank() -> ctx.evalJs((js ?: "") + "\n" + action, logged)
        }
        // The stored info is re-read, so values the scripts changed are returned.
        return s.loginInfoMap ?: emptyMap()
    }
}
