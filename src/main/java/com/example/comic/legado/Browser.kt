/*
 * Hosts web pages in two ways: a visible WebView dialog built on the main thread, and an
 * off-screen WebView driven from a background thread. open() posts show() to the main looper and
 * may block its caller on a CountDownLatch until close() reports the page's final outerHTML.
 * headless() builds a hidden WebView and releases its latch with the first intercepted request URL
 * that matches a regex, or with a script result. It then posts the WebView's destruction. Both
 * paths push stored cookies into CookieManager before loading, and show() writes cookies back when
 * it closes. The shared dark and accent fields feed themeCss(), which is injected into non-player
 * pages.
 */
package com.example.comic.legado

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 在线网页视图。
 *
 * 一个浮层 WebView，分几种形态：
 *  - sheet=true  → 底部抽屉（高度按 heightPercent，点外侧收起）；
 *  - sheet=false → 全屏网页视图（带顶部「完成」）；
 *  - player=true → 黑底铺满的播放层，左上角「✕」关闭，不注入主题。
 *
 * 打开动作统一投递主线程，可用 [CountDownLatch] 同步等关闭结果。
 * [headless] 则在后台离屏 WebView 渲染页面，截到命中正则的请求或取 js 返回值/DOM 回给调用方。
 */
object Browser {

    /**
     * WebView creation, loading and teardown requested from other threads are posted through this
     * main-looper handler, because views may only be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // 当前主界面 Activity（仅持有弱引用防泄漏）
    var activity: WeakReference<Activity>? = null

    // 当前是否深色。弹窗构建时据此定底色/字色，页面内的 CSS 由 [themeCss] 生成。
    @Volatile
    var dark = false

    // 主题强调色，用于页面内 --accent 系变量的覆盖。
    @Volatile
    var accent = 0x2f7cf6

    /**
     * Masks off any alpha byte and prints the remaining 24 bits as six upper-case hex digits, e.g.
     * 0x2f7cf6 becomes #2F7CF6.
     */
    private fun hexColor(rgb: Int): String = "#%06X".format(rgb and 0xFFFFFF)

    // rgb 与混入色 [with] 按比例 [ratio] 线性混合（各通道限定在 0..255）
    private fun mix(rgb: Int, with: Int, ratio: Double): Int {
        // Takes one 8-bit channel at the given bit offset from both colours and moves ca toward cb
        // by ratio, truncating, e.g. ca 0x2f (47), cb 0xFF (255), ratio 0.25 gives 47 + 208*0.25 =
        // 99.
        fun mixChannel(a: Int, b: Int, shift: Int): Int {
            val ca = (a shr shift) and 0xFF
            val cb = (b shr shift) and 0xFF
            return (ca + (cb - ca) * ratio).toInt().coerceIn(0, 255)
        }
        val r = mixChannel(rgb, with, 16)
        val g = mixChannel(rgb, with, 8)
        val b = mixChannel(rgb, with, 0)
        // Repacks the channels without alpha; mixing 0x2f7cf6 25% toward white gives channels 99,
        // 156, 248, i.e. 0x639CF8.
        return (r shl 16) or (g shl 8) or b
    }

    // 覆盖网页主题变量的 CSS：按深浅模式重定义底色/文字/强调色等变量，变量一律加 !important。
    private fun themeCss(): String {
        val color = accent
        // An unclosed rgba( prefix built from the accent's channels; each use appends an alpha and
        // the closing parenthesis, e.g. 0x2f7cf6 plus "0.18)" reads rgba(47, 124, 246, 0.18).
        val accentA = "rgba(%d, %d, %d, ".format((color shr 16) and 0xFF, (color shr 8) and 0xFF, color and 0xFF)
        // Dark mode lightens the accent toward white (25% for --accent, 40% for --accent-strong);
        // light mode uses it unchanged and darkens it 16% toward black for the strong variant.
        // Surfaces, lines and text are fixed literals.
        val vars = if (dark) """
            --page-bg:#121316; --page-glow:transparent; --surface:#1C1D21; --surface-soft:#202227;
            --surface-muted:#24262B; --surface-raised:rgba(28,29,33,0.94); --surface-hover:#24262B;
            --surface-active:${accentA}0.18); --line:#2C2F36; --line-soft:#25272D;
            --text-primary:#E6E8EB; --text-secondary:#A9B0B8; --text-muted:#7C848D; --text-faint:#5B626B;
            --accent:${hexColor(mix(color, 0xFFFFFF, 0.25))}; --accent-strong:${hexColor(mix(color, 0xFFFFFF, 0.40))};
            --accent-soft:${accentA}0.22); --accent-softer:${accentA}0.12); --accent-contrast:#ffffff;
            --shadow-xs:none; --shadow-sm:none; --shadow-md:0 12px 32px rgba(0,0,0,0.35);
            """ else """
            --page-bg:#F6F7FB; --page-glow:transparent; --surface:#ffffff; --surface-soft:#F7F8FA;
            --surface-muted:#F1F3F6; --surface-raised:rgba(255,255,255,0.94); --surface-hover:#F4F6F9;
            --surface-active:${accentA}0.10); --line:#E6E8EC; --line-soft:#EEF0F3;
            --text-primary:#1F2328; --text-secondary:#57606A; --text-muted:#8B949E; --text-faint:#AEB6BF;
            --accent:${hexColor(color)}; --accent-strong:${hexColor(mix(color, 0x000000, 0.16))};
            --accent-soft:${accentA}0.12); --accent-softer:${accentA}0.06); --accent-contrast:#ffffff;
            --shadow-xs:0 1px 2px rgba(20,24,32,0.04); --shadow-sm:0 6px 18px rgba(20,24,32,0.06);
            --shadow-md:0 14px 40px rgba(20,24,32,0.10);
            """
        // Each semicolon in the block gains !important, so these values outrank the page's normal
        // declarations of the same variables. The selector list also reaches pages that key their
        // palette on a data-theme attribute.
        return ":root, html[data-theme], [data-theme=\"light\"], [data-theme=\"dark\"] { " +
            vars.replace(";", " !important;") +
            " } html, body { background: var(--page-bg) !important; }"
    }

    // 给 WebView 实例注入主题覆盖（同步置 data-theme + 注入样式）。
    fun themeScript(): String {
        // JSONObject.quote wraps the CSS in quotes and escapes it, so it can be spliced into the
        // script as a JavaScript string literal.
        val style = JSONObject.quote(themeCss())
        val theme = if (dark) "dark" else "light"
        // The localStorage write is wrapped in try because storage access can throw. Reusing the
        // element with id host-theme means repeated runs replace its text instead of stacking new
        // style elements.
        return """
            (function () {
              try { localStorage.setItem('comment-theme-pref', '$theme'); } catch (e) {}
              document.documentElement.setAttribute('data-theme', '$theme');
              var s = document.getElementById('host-theme');
              if (!s) { s = document.createElement('style'); s.id = 'host-theme'; (document.head || document.documentElement).appendChild(s); }
              s.textContent = $style;
            })();
        """.trimIndent()
    }

    // 把主题样式与脚本插到 </head> 前（没有 </head> 则放最前），首屏即套用主题。
    private fun themed(html: String): String {
        // Uses the same host-theme id that themeScript() looks up, so later script runs update
        // this element rather than adding a second one.
        val injected = "<style id=\"host-theme\">${themeCss()}</style><script>${themeScript()}</script>"
        // The case-insensitive search also finds </HEAD>; with no match, e.g. a bare fragment, the
        // injection is prepended to the whole string.
        val idx = html.indexOf("</head>", 0, ignoreCase = true)
        return if (idx >= 0) html.substring(0, idx) + injected + html.substring(idx) else injected + html
    }

    // 系统默认 WebView User-Agent，取不到时用固定的移动版 Chrome UA
    fun userAgent(): String = try {
        // Any Throwable from this call falls back to the fixed mobile Chrome string below.
        WebSettings.getDefaultUserAgent(Store.app)
    } catch (e: Throwable) {
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
    }

    /**
     * 打开网页视图。
     *
     * @param html      非空则直接渲染该 HTML（配合 baseUrl=url），否则按 url 加载。
     * @param sheet     true=底部抽屉，false=全屏页。
     * @param wait      true 时在调用线程阻塞到用户关闭（主线程调用时不阻塞）；false 立即返回。
     * @return wait=true 时返回关闭时页面的 outerHTML（取不到为 null）；否则为 null。
     */
    fun open(
        url: String,
        title: String,
        html: String?,
        sheet: Boolean,
        wait: Boolean,
        api: JsApi,
        heightPercent: Double = 0.8,
        player: Boolean = false
    ): String? {
        // Only a weak reference is held, so the Activity may already be collected; a finishing one
        // cannot host a dialog either.
        val act = activity?.get()
        if (act == null || act.isFinishing) {
            // 无可用宿主，给个提示，绝不崩。
            main.post { Toast.makeText(Store.app, "现在无法打开网页", Toast.LENGTH_SHORT).show() }
            // The toast is posted to the main thread because open() may be called from any thread.
            return null
        }
        // Count of one, released either by onClosed or by the catch below, so a waiting caller is
        // not left blocked when show() throws.
        val latch = CountDownLatch(1)
        var result: String? = null
        // 关闭时记下 WebView 的最终 outerHTML（由 show() 在关闭前异步取回再调此处）
        val onClosed: (String?) -> Unit = { html ->
            result = html
            latch.countDown()
        }
        // show() creates views, so it runs on the main thread whatever the caller's thread.
        main.post {
            try {
                show(act, url, title, html, sheet, api, heightPercent, player, onClosed)
            } catch (e: Throwable) {
                Log.e("Legado", "打开网页失败", e)
                latch.countDown()
            }
        }
        // Blocking the main thread would keep the posted show() from running, so the wait is
        // skipped there. The loop re-checks every second and gives up once the Activity is
        // destroyed.
        if (wait && Looper.myLooper() != Looper.getMainLooper()) {
            // 宿主被销毁（如旋转）时浮层随之消失、不会再 close，此时不再等，返回 null
            while (!latch.await(1L, TimeUnit.SECONDS) && !act.isDestroyed) {}
        }
        // onClosed writes result before counting down, so after a completed wait it holds the page
        // HTML. When wait is false, or the wait ended through Activity destruction, it is still
        // null unless onClosed had already run.
        return result
    }

    /**
     * 后台静默渲染一次页面。在离屏、不可见的 WebView 里加载 [html]（以非空白的 [url] 为 baseUrl）或 [url]：
     *  - 给了 [overrideRegex] 时，返回页面发出的第一条命中该正则的请求 URL；此时 [js] 只作触发，不取返回值，
     *    且 [js] 为空时不执行任何脚本；
     *  - 否则返回 [js] 的执行结果（[js] 为空则取整页 outerHTML）。
     * 脚本在页面加载完后再等 [delayMillis]（限 0..20 秒）+600 毫秒执行。
     *
     * 阻塞调用，须在非主线程使用；最多等 30 秒，超时或失败返回 null。无需 Activity 宿主。
     */
    fun headless(
        html: String?,
        url: String?,
        js: String?,
        headers: Map<String, String> = emptyMap(),
        overrideRegex: String? = null,
        delayMillis: Long = 0L
    ): String? {
        // 在主线程阻塞等待会使投递出去的回调无法执行，直接放弃
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        // Released by finish() or by a setup failure; the caller waits at most 30 seconds below.
        val latch = CountDownLatch(1)
        var result: String? = null
        var web: WebView? = null
        // A blank regex counts as absent, which switches the result from a request URL to the
        // script value or page HTML.
        val pattern = overrideRegex?.takeIf { it.isNotBlank() }?.let { Regex(it) }
        main.post {
            // 只采纳第一次给出的结果
            fun finish(value: String?) {
                // finish() only runs on the main thread, so this check is serialized. After the
                // first result, later matches or script values are dropped, e.g. the earliest
                // matching request wins.
                if (latch.count == 0L) return
                result = value
                latch.countDown()
            }
            try {
                val wv = WebView(Store.app)
                web = wv
                with(wv.settings) {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    blockNetworkImage = true // 离屏抓取不需要图片
                    // A User-Agent entry, matched case-insensitively, becomes the WebView's UA
                    // setting. loadUrl below strips it from the request headers.
                    headers.entries.firstOrNull { it.key.equals("user-agent", true) }?.let { userAgentString = it.value }
                }
                wv.webViewClient = object : WebViewClient() {
                    // This callback runs off the main thread, so a matching URL is posted to
                    // finish() rather than finishing here.
                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                        val match = request.url.toString()
                        if (pattern != null && pattern.containsMatchIn(match)) main.post { finish(match) }
                        // Returning null lets every request, the matched one included, load
                        // normally.
                        return null
                    }

                    // With a pattern and no js there is nothing to evaluate; the result can then
                    // only come from an intercepted request.
                    override fun onPageFinished(view: WebView, finishedUrl: String?) {
                        // 有正则时 js 只当触发器，没有 js 就只等请求命中
                        if (pattern != null && js.isNullOrBlank()) return
                        // Waits delayMillis clamped to 0..20000 plus 600 ms, e.g. 30000 waits 20.6
                        // s and -5 waits 0.6 s. Evaluation is skipped if a result already arrived
                        // meanwhile.
                        main.postDelayed({
                            if (latch.count == 0L) return@postDelayed
                            try {
                                // 没给 js 时退化为读整页 HTML
                                val code = js?.takeIf { it.isNotBlank() } ?: "document.documentElement.outerHTML"
                                // evaluateJavascript delivers a JSON-encoded value, which
                                // JSONTokener unwraps, e.g. "\"abc\"" becomes abc. A null or
                                // undefined result (JSONObject.NULL) or unparsable text becomes an
                                // empty string; numbers and objects use toString().
                                view.evaluateJavascript(code) { raw ->
                                    // 取回串经 JSONTokener 去两端引号；undefined/null/异常安全收敛。
                                    val parsed = try { JSONTokener(raw).nextValue() } catch (e: Throwable) { null }
                                    // 无正则才采用 js 返回值当结果
                                    if (pattern == null) finish(if (parsed == null || parsed == JSONObject.NULL) "" else parsed.toString())
                                }
                            } catch (e: Throwable) {
                                // WebView 已失效时忽略
                            }
                        }, delayMillis.coerceIn(0L, 20_000L) + 600)
                    }
                }
                // Only a non-blank url serves as base and load target; otherwise
                // loadDataWithBaseURL gets a null base.
                val base = url?.takeIf { it.isNotBlank() }
                // 把已保存的该站 cookies 同步给 WebView CookieManager，否则 WebView 带不上 session。
                if (base != null && base.startsWith("http")) {
                    // Cookies stored under Store.cookieKey(base) are pushed into the shared
                    // CookieManager before loading, so the page's requests carry them.
                    CookieManager.getInstance().apply {
                        setAcceptCookie(true)
                        val stored = Store.get(Store.cookieKey(base)) ?: ""
                        CookieApi.parse(stored).forEach { (k, v) ->
                            setCookie(base, "$k=$v")
                        }
                    }
                }
                when {
                    // Inline HTML takes precedence over the url. With neither, finish(null)
                    // releases the caller at once instead of leaving it to wait 30 seconds.
                    !html.isNullOrBlank() -> wv.loadDataWithBaseURL(base, html, "text/html", "utf-8", null)
                    base != null -> wv.loadUrl(base, headers.filterKeys { !it.equals("user-agent", true) })
                    else -> finish(null)
                }
            } catch (e: Throwable) {
                Log.e("Legado", "后台网页视图出错", e)
                latch.countDown()
            }
        }
        // Returns on the first result or after 30 seconds; on timeout result stays null.
        latch.await(30L, TimeUnit.SECONDS)
        // Teardown is posted whether or not a result arrived. web is still null if WebView
        // construction threw, and the safe calls skip it.
        main.post { try { web?.stopLoading(); web?.destroy() } catch (e: Throwable) {} }
        return result
    }

    // 在主线程构建并显示浮层 WebView；关闭时把页面 outerHTML 交给 [onClosed]
    private fun show(
        act: Activity,
        url: String,
        title: String,
        html: String?,
        sheet: Boolean,
        api: JsApi,
        heightPercent: Double,
        player: Boolean,
        onClosed: (String?) -> Unit
    ) {
        val dm = act.resources.displayMetrics
        val density = dm.density
        // dark is read once here, so a theme change while the dialog is open does not recolour its
        // native views.
        val isDark = dark
        // Player mode forces a black background in both themes; the text colour still follows
        // dark.
        val bg = if (player) 0xFF000000.toInt() else if (isDark) 0xFF1c1d21.toInt() else 0xFFFFFFFF.toInt()
        val fg = if (isDark) 0xFFe6e8eb.toInt() else 0xFF1f2328.toInt()

        // A translucent, title-less dialog theme lets the window sizing below choose between a
        // bottom sheet and a full-screen page.
        val dlg = Dialog(act, android.R.style.Theme_Translucent_NoTitleBar)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val webView = WebView(act)
        val root = FrameLayout(act)
        val column = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }

        var closed = false
        // The Done button, cancel, back key, JS bridge and onCloseWindow can all reach close().
        // The closed flag lets only the first call fetch the HTML, dismiss and report.
        fun close() {
            if (closed) return
            closed = true
            // 关闭时拿到的是关闭前的页面 HTML，再交给原回调（wait=true 时给调用方）
            // close() 不仅由用户触发，也可经 JS bridge 网页内调，统一在此同步网页登录 cookies。
            val cb = { html: String? ->
                if (url.startsWith("http")) {
                    // Cookies the page set for this url, e.g. after a login, are read back from
                    // CookieManager and handed to CookieApi().replaceCookie.
                    val cookie = try { CookieManager.getInstance().getCookie(url) } catch (e: Throwable) { null }
                    if (!cookie.isNullOrBlank()) CookieApi().replaceCookie(url, cookie)
                }
                try { dlg.dismiss() } catch (e: Throwable) {}
                try { webView.destroy() } catch (e: Throwable) {}
                onClosed(html)
            }
            // 关闭前异步取 WebView 最终 HTML（异步取值须在 destroy 前，否则拿不到内容）
            try {
                // The HTML is requested before dismiss and destroy because the callback arrives
                // asynchronously, so the dialog stays up until it returns. A non-string JSON value
                // becomes null.
                webView.evaluateJavascript("document.documentElement.outerHTML") { raw ->
                    // undefined/null/异常安全收敛：只取串，非串降 null
                    cb(try { JSONTokener(raw).nextValue() as? String } catch (e: Throwable) { null })
                }
            } catch (e: Throwable) {
                // If evaluation itself throws, teardown still runs with null, so a waiting open()
                // caller is released.
                cb(null)
            }
        }

        // 全屏页才有顶栏：标题 + 「完成」；sheet 与播放层没有
        if (!sheet && !player) {
            val bar = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(bg)
                setPadding(dp(density, 16), dp(density, 10), dp(density, 8), dp(density, 10))
            }
            // The title takes all remaining width (weight 1) and is cut to one line with an
            // ellipsis, keeping Done visible.
            bar.addView(TextView(act).apply {
                text = title; textSize = 16f; setTextColor(fg)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            bar.addView(TextView(act).apply {
                text = "完成"; textSize = 15f; setTextColor(0xFF2f7cf6.toInt())
                setPadding(dp(density, 14), dp(density, 8), dp(density, 14), dp(density, 8))
                setOnClickListener { close() }
            })
            column.addView(bar)
        }
        // Height 0 with weight 1 lets the WebView fill whatever height the column has left below
        // the optional bar.
        column.addView(webView, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(column, FrameLayout.LayoutParams(-1, -1))

        // 播放层左上「✕」：避开刘海（顶 44dp）
        if (player) {
            val closeButton = TextView(act).apply {
                text = "✕"; textSize = 15f
                gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0x66000000)
                }
                setOnClickListener { close() }
            }
            root.addView(
                closeButton,
                FrameLayout.LayoutParams(dp(density, 36), dp(density, 36)).apply {
                    gravity = Gravity.TOP or Gravity.START
                    // The 44 dp top margin keeps the button clear of a display cutout.
                    topMargin = dp(density, 44); leftMargin = dp(density, 14)
                }
            )
            // 播放时保持屏幕常亮
            dlg.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        dlg.setContentView(root)
        dlg.window?.let { w ->
            if (sheet) {
                // Sheet height is screen height times heightPercent clamped to 0.3..1.0, e.g. 2400
                // px at the default 0.8 gives 1920 px, and 0.1 still gives 720 px.
                w.setLayout(-1, (dm.heightPixels * heightPercent.coerceIn(0.3, 1.0)).toInt())
                w.setGravity(Gravity.BOTTOM)
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                w.setDimAmount(0.5f)
                // 上端两角圆角
                val r = dp(density, 20).toFloat()
                val drawable = GradientDrawable().apply {
                    setColor(bg)
                    // Radius pairs run top-left, top-right, bottom-right, bottom-left, so only the
                    // top corners are rounded.
                    cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                }
                column.background = drawable
                // Clipping to the background outline keeps the WebView from drawing over the
                // rounded corners.
                column.clipToOutline = true
                column.setPadding(0, dp(density, 10), 0, 0)
                // 点 sheet 外收起
                dlg.setCanceledOnTouchOutside(true)
            } else {
                w.setLayout(-1, -1)
                column.setBackgroundColor(bg)
                // 顶栏避开状态栏
                column.fitsSystemWindows = true
            }
        }
        // 对话框被取消（如点 sheet 外）时收起
        dlg.setOnCancelListener { close() }

        // 返回键：先让页面后退，无后退再收起
        dlg.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Only ACTION_UP acts. Returning true for it keeps the dialog's own back handling
                // from also cancelling.
                if (webView.canGoBack()) webView.goBack() else close()
                true
            } else false
        }

        // WebView 配置
        webView.setBackgroundColor(bg)
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Compatibility mode lets an https page load some http content, but not http scripts.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE // https 页不载 http 脚本
            mediaPlaybackRequiresUserGesture = false // 视频自动起播
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        // 网页内 JS 通过 java.* 调用 JsApi；网页请求关闭时投递主线程收起
        val bridge = Bridge(api, closer = { main.post { close() } })
        // Bridge close/finish/dismiss reach close() through main.post because JavaScript-interface
        // methods are invoked off the main thread.
        webView.addJavascriptInterface(bridge, "java")
        // 只有打开的那一站（同协议、主机、端口）或源给的 HTML 可用 java.*，跳去别站的页面用不了
        val origin = { u: String? -> Uri.parse(u.orEmpty()).let { "${it.scheme}://${it.authority}" } }
        val trust = { page: String? -> bridge.trusted = page?.startsWith("http") != true || origin(page) == origin(url) }

        // 主题覆盖：非 player 才注入；页面开始与结束时各注入一次。
        webView.webViewClient = object : WebViewClient() {
            // Trust is recomputed for each navigation. Theme injection is skipped in player mode.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                trust(url)
                if (!player) view.evaluateJavascript(themeScript(), null)
            }

            // 重定向后的最终地址
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) = trust(url)

            // The script reuses the host-theme element, so running it at both start and finish
            // leaves a single style element.
            override fun onPageFinished(view: WebView, url: String?) {
                if (!player) view.evaluateJavascript(themeScript(), null)
            }
        }

        // 网页视频全屏：把全屏视图盖在 root 上并藏起常规内容，退出时复原
        webView.webChromeClient = object : WebChromeClient() {
            private var callback: CustomViewCallback? = null
            private var custom: View? = null

            // The fullscreen view covers root while the normal column is hidden. onHideCustomView
            // undoes both and notifies WebView through the saved callback.
            override fun onShowCustomView(view: View, cb: CustomViewCallback) {
                custom = view
                callback = cb
                root.addView(view, FrameLayout.LayoutParams(-1, -1))
                view.setBackgroundColor(0xFF000000.toInt())
                column.visibility = View.GONE
            }

            override fun onHideCustomView() {
                custom?.let { root.removeView(it) }
                custom = null
                callback?.onCustomViewHidden()
                column.visibility = View.VISIBLE
            }

            // A page closing its own window goes through the same close() path, so the HTML and
            // cookies are still collected.
            override fun onCloseWindow(window: WebView?) {
                // 页面自关窗 → 收起浮层
                close()
            }
        }

        // 注入已保存的该站 cookies，便于带上登录态
        if (url.startsWith("http")) {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Failure here is ignored so the stored cookies below are still injected.
                try { setAcceptThirdPartyCookies(webView, true) } catch (e: Throwable) {}
                val stored = Store.get(Store.cookieKey(url)) ?: ""
                CookieApi.parse(stored).forEach { (k, v) ->
                    setCookie(url, "$k=$v")
                }
            }
        }

        // 按路由：直渲 HTML / data:text/html（Base64 或 URL 编码）/ 普通 url
        when {
            // Inline HTML uses url as base only when it is http(s), and is themed up front unless
            // in player mode.
            html != null -> webView.loadDataWithBaseURL(
                url.takeIf { it.startsWith("http") }, if (player) html else themed(html), "text/html", "utf-8", null
            )
            // The text before the first comma is the header and the rest is the payload. A header
            // containing base64 is Base64-decoded as UTF-8; otherwise the payload is URL-decoded,
            // e.g. data:text/html,%3Cb%3Ehi%3C%2Fb%3E renders <b>hi</b>.
            url.startsWith("data:text/html") -> {
                val comma = url.indexOf(',')
                val data = url.substring(comma + 1)
                val enc = url.substring(0, comma)
                val content = if (enc.contains("base64")) {
                    String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)
                } else URLDecoder.decode(data, "UTF-8")
                webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
            }
            else -> webView.loadUrl(url)
        }

        // The dialog is shown only after its load has been started.
        dlg.show()
    }

    /**
     * Truncates toward zero, e.g. 36 dp at density 2.75 gives 99 px.
     */
    private fun dp(density: Float, v: Int): Int = (v * density).toInt()

    // 以 java.* 暴露给网页 JS 的桥，转发到 JsApi；close/finish/dismiss 都关闭浮层
    private class Bridge(private val jsApi: JsApi, private val closer: () -> Unit) {
        // 当前页不可信时，转发到 JsApi 的调用一律拒绝
        @Volatile var trusted = true
        // trusted is written by the WebView client on the main thread and read on the bridge
        // thread, hence @Volatile. Every forwarding method reads api through this getter, so on an
        // untrusted page the call fails with a SecurityException.
        private val api: JsApi get() = if (trusted) jsApi else throw SecurityException("java.* 只供打开的网页使用")

        @JavascriptInterface fun toast(msg: String?) { api.toast(msg) }

        @JavascriptInterface fun longToast(msg: String?) { api.longToast(msg) }

        @JavascriptInterface fun log(msg: String?) { api.log(msg) }

        @JavascriptInterface fun ajax(url: String?): String? = api.ajax(url)

        @JavascriptInterface fun getCookie(tag: String): String? = api.getCookie(tag)

        @JavascriptInterface fun base64Encode(text: String?): String? = api.base64Encode(text)

        @JavascriptInterface fun base64Decode(text: String?): String? = api.base64Decode(text)

        @JavascriptInterface fun androidId(): String? = api.androidId()

        @JavascriptInterface fun startBrowser(url: String, title: String?) { api.startBrowser(url, title) }

        @JavascriptInterface fun showReadingBrowser(url: String, title: String?) { api.showReadingBrowser(url, title) }

        // close, finish and dismiss bypass the trust check, so any loaded page can dismiss the
        // overlay.
        @JavascriptInterface fun close() { closer() }

        @JavascriptInterface fun finish() { closer() }

        @JavascriptInterface fun dismiss() { closer() }
    }
}
