/*
 * Runs third-party manga source extensions inside the app process and serves them to Flutter over
 * a method channel. `load` reads an extension archive, instantiates its sources with a per-archive
 * class loader and stores them under "package/id" keys; every later call names one of those keys.
 * Each call runs on a cached worker pool, blocks there on the extension's suspend or network
 * calls, and posts its reply back to the main thread. Preference screens are the exception: they
 * are built, cached and changed only on the main thread through `onMain`.
 */
package com.example.comic

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.TwoStatePreference
import dalvik.system.PathClassLoader
import eu.kanade.tachiyomi.network.HostProxy
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.ConfigurableSource
import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.SourceFactory
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import eu.kanade.tachiyomi.source.online.HttpSource
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.fullType

/**
 * 在同一进程里运行 Tachiyomi / Mihon 漫画源扩展，并把能力暴露给 Dart。
 *
 * 先 load 一个 apk（可以一次装入一个包里的多个源），再用返回的
 * `key` 做其他调用。每个 apk 用各自独立的 class loader 加载。
 *
 * 所有方法调用都放到专用的线程池里执行，不占用 Flutter 的 platform 线程。
 */
class MihonHost(private val app: Application) : MethodChannel.MethodCallHandler {

    // 已加载的源，按 key 查表。
    private val sources = ConcurrentHashMap<String, CatalogueSource>()
    /**
     * Cached pool: each incoming call gets an idle or new worker, so one slow network request does
     * not hold up other calls.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Main-thread handler, used both to deliver channel replies and to run preference work in
     * `onMain`.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs once in the constructor, so the singletons are registered before any `load` can
     * instantiate extension classes.
     */
    init {
        // 扩展通过 injekt 取这些单例（app、网络客户端、json），由宿主注册。
        Injekt.addSingleton(fullType<Application>(), app)
        Injekt.addSingleton(fullType<NetworkHelper>(), NetworkHelper(app))
        Injekt.addSingleton(
            fullType<Json>(),
            Json { ignoreUnknownKeys = true; explicitNulls = false },
        )
    }

    /**
     * Returns at once; the work and the reply happen later, on a pool thread and the main thread
     * respectively.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        pool.execute {
            try {
                // 先套上本次携带的代理，之后扩展发出的每个请求都让它生效。
                applyProxy(call.argument<Map<String, Any?>>("proxy"))
                // Unknown method names throw NotImplementedError, which goes through the same
                // error path as any other failure.
                val out: Any? = when (call.method) {
                    "apkInfo" -> apkInfo(call.argument<String>("path")!!)
                    "load" -> load(call.argument<String>("path")!!)
                    "search" -> search(call)
                    "popular" -> listing(call, latest = false)
                    "latest" -> listing(call, latest = true)
                    "details" -> details(call)
                    "pages" -> pages(call)
                    "image" -> image(call)
                    "fetch" -> fetch(call)
                    "prefs" -> onMain { prefs(call) }
                    "setPref" -> onMain { setPref(call) }
                    else -> throw NotImplementedError(call.method)
                }
                // Channel replies are posted to the main looper rather than sent from the worker
                // thread.
                main.post { result.success(out) }
            } catch (e: Throwable) {
                // Walks the cause chain, drops rx OnErrorThrowable wrappers and keeps the deepest
                // cause; e.g. RuntimeException caused by SocketTimeoutException yields the
                // SocketTimeoutException.
                val root = generateSequence(e) { it.cause }
                    .filterNot { it.javaClass.name.startsWith("rx.exceptions.OnErrorThrowable") }
                    .last()
                Log.e("MihonHost", call.method + " 失败", e)
                // Falls back to the class name when the message is null or blank; e.g.
                // SocketTimeoutException("timeout") gives "timeout（SocketTimeoutException）", while
                // one with no message gives "SocketTimeoutException（SocketTimeoutException）".
                val msg = (root.message?.takeIf { it.isNotBlank() } ?: root.javaClass.simpleName)
                main.post { result.error("mihon", "$msg（${root.javaClass.simpleName}）", null) }
            }
        }
    }

    /** 把携带的代理套到全局网络层；没有携带就清掉。 */
    private fun applyProxy(p: Map<String, Any?>?) {
        // The first argument is true only when type is exactly "socks5". When a map is present,
        // host and port must be set, or the casts throw and the call fails. Port goes through
        // Number because Dart integers may arrive as Integer or Long. Missing user or pass become
        // empty strings.
        NetworkHelper.proxy = p?.let {
            HostProxy(
                it["type"] == "socks5",
                it["host"] as String,
                (it["port"] as Number).toInt(),
                it["user"] as? String ?: "",
                it["pass"] as? String ?: "",
            )
        }
    }

    /**
     * The key is one returned by `load`; an unknown or unloaded key throws IllegalStateException,
     * which is reported to Dart as an error.
     */
    private fun source(call: MethodCall): CatalogueSource =
        sources[call.argument<String>("source")!!] ?: error("扩展还没有加载")

    /**
     * load 之前用来读这一个包的信息：包名、版本、标签、成人开关。
     */
    private fun apkInfo(path: String): Map<String, Any?> {
        // Parses the archive without installing it; GET_META_DATA is needed so that metaData is
        // filled in.
        @Suppress("DEPRECATION")
        val pi = app.packageManager.getPackageArchiveInfo(path, PackageManager.GET_META_DATA)
            ?: error("不是有效的安装包")
        val info = pi.applicationInfo
        val meta = info?.metaData
        // An archive without the extension-class meta-data is rejected before any label is read.
        if (meta?.getString("tachiyomi.extension.class") == null) {
            error("这不是 Tachiyomi / Mihon 的漫画源扩展")
        }
        info.sourceDir = path
        info.publicSourceDir = path
        // 标签从 apk 的资源里读，上面先把路径指向这个文件。
        val label = runCatching { info.loadLabel(app.packageManager).toString() }.getOrDefault("")
        // nsfw is true only when the meta-data integer is 1; a missing key reads as 0, so false.
        return mapOf(
            "pkg" to pi.packageName,
            "version" to (pi.versionName ?: ""),
            "label" to label,
            "nsfw" to (meta.getInt("tachiyomi.extension.nsfw", 0) == 1),
        )
    }

    /** 从一个 apk 里加载出它声明的所有源。 */
    private fun load(path: String): List<Map<String, Any?>> {
        // 加载前先把扩展包设成只读。
        File(path).setReadOnly()
        @Suppress("DEPRECATION")
        val pi = app.packageManager.getPackageArchiveInfo(path, PackageManager.GET_META_DATA)
            ?: error("不是有效的扩展包")
        val pkg = pi.packageName
        // The value may name several classes separated by semicolons.
        val cls = pi.applicationInfo?.metaData?.getString("tachiyomi.extension.class")
            ?: error("扩展包里没有声明源")

        // 以宿主的 class loader 为父加载器，扩展能用到宿主自带的库。
        val loader = PathClassLoader(path, null, app.classLoader)
        val instances = ArrayList<Source>()
        // Relative names are prefixed with the package; e.g. ".Foo" in package "a.b" becomes
        // "a.b.Foo". Each class needs a public no-arg constructor.
        for (raw in cls.split(";")) {
            var name = raw.trim()
            if (name.startsWith(".")) name = pkg + name
            // initialize=false only delays static initialisation; it still happens when
            // newInstance runs.
            val inst = Class.forName(name, false, loader).getDeclaredConstructor().newInstance()
            when (inst) {
                is Source -> instances.add(inst)
                is SourceFactory -> instances.addAll(inst.createSources())
                else -> error("未知的扩展类型 ${inst.javaClass}")
            }
        }
        // Sources that are not CatalogueSource are dropped from both the registry and the result.
        // Two sources with the same id in one package share a key, so the later one replaces the
        // earlier.
        return instances.filterIsInstance<CatalogueSource>().map { s ->
            val key = "$pkg/${s.id}"
            sources[key] = s
            mapOf(
                "key" to key,
                "name" to s.name,
                "lang" to s.lang,
                "baseUrl" to (s as? HttpSource)?.baseUrl,
                "configurable" to (s is ConfigurableSource),
                // 读 supportsLatest 出错时按不支持处理。
                "latest" to runCatching { s.supportsLatest }.getOrDefault(false),
            )
        }
    }

    /**
     * Page defaults to 1 and query to "", and the source's own default filter list is used.
     */
    private fun search(call: MethodCall): Map<String, Any?> {
        val s = source(call)
        val page = runBlocking {
            s.getSearchManga(
                call.argument<Int>("page") ?: 1,
                call.argument<String>("query") ?: "",
                s.filterList,
            )
        }
        // Headers are returned so Dart can request covers and images with what the source expects.
        return mapOf("mangas" to page.mangas.map(::mangaToMap), "hasNext" to page.hasNextPage, "headers" to headersOf(s))
    }

    private fun listing(call: MethodCall, latest: Boolean): Map<String, Any?> {
        val s = source(call)
        val page = runBlocking {
            // `latest` picks getLatestUpdates, otherwise getPopularManga; both default to page 1.
            if (latest) s.getLatestUpdates(call.argument<Int>("page") ?: 1)
            else s.getPopularManga(call.argument<Int>("page") ?: 1)
        }
        return mapOf("mangas" to page.mangas.map(::mangaToMap), "hasNext" to page.hasNextPage, "headers" to headersOf(s))
    }

    /**
     * 从列表里拿到的简略信息出发，通过源的 getMangaUpdate() 取完整详情和章节列表。
     */
    private fun details(call: MethodCall): Map<String, Any?> {
        val s = source(call)
        // Dart sends back the map that `mangaToMap` produced, so url is required and memo arrives
        // as JSON text.
        val seed = mangaFromMap(call.argument<Map<String, Any?>>("manga")!!)
        // Passes an empty chapter list and blocks this worker until the suspend call finishes.
        val detailed = runBlocking { s.getMangaUpdate(seed, emptyList(), true, true) }
        val m = detailed.manga
        // Copies the fetched fields onto the seed, so the url sent by Dart stays on the returned
        // manga.
        seed.copyFrom(m)
        // 新标题非空时一并带上。
        runCatching { if (m.title.isNotBlank()) seed.title = m.title }
        return mapOf(
            "manga" to mangaToMap(seed),
            "chapters" to detailed.chapters.map {
                // A non-empty chapter memo is sent as JSON text; an empty or failing memo becomes
                // null. Dart hands this text back to `pages`.
                val memo = runCatching { it.memo.takeIf { m -> m.isNotEmpty() }?.toString() }.getOrNull()
                mapOf("url" to it.url, "name" to it.name, "date" to it.date_upload, "scanlator" to it.scanlator, "memo" to memo)
            },
            "headers" to headersOf(s),
        )
    }

    private fun pages(call: MethodCall): List<Map<String, Any?>> {
        val s = source(call)
        // The chapter is rebuilt from url, name and optional memo only; other chapter fields stay
        // at their defaults.
        val chapter = SChapter.create().apply {
            url = call.argument<String>("url")!!
            name = call.argument<String>("name") ?: ""
            // 带回 details() 返回的 memo；空白或解析失败就不设。
            call.argument<String>("memo")?.let { json ->
                if (json.isNotBlank()) runCatching {
                    // JSON that is not an object fails the cast; runCatching swallows it and memo
                    // stays unset.
                    memo = Json.parseToJsonElement(json) as JsonObject
                }
            }
        }
        val pages = runBlocking { s.getPageList(chapter) }
        return pages.map { mapOf("index" to it.index, "url" to it.url, "imageUrl" to it.imageUrl) }
    }

    /**
     * `index` defaults to 0 and `url` to "", while imageUrl may be null.
     */
    private fun image(call: MethodCall): ByteArray {
        val s = source(call) as? HttpSource ?: error("这个源不支持取图")
        val page = Page(
            call.argument<Int>("index") ?: 0,
            call.argument<String>("url") ?: "",
            call.argument<String>("imageUrl"),
        )
        // Only when Dart has no image URL does the source resolve one first, which costs an extra
        // request.
        if (page.imageUrl.isNullOrEmpty()) page.imageUrl = runBlocking { s.getImageUrl(page) }
        // `use` closes the response after the whole body is read into memory.
        return runBlocking { s.getImage(page) }.use { it.body.bytes() }
    }

    /**
     * 用源自己的客户端和请求头取回数据（如封面）。
     */
    private fun fetch(call: MethodCall): ByteArray {
        // Uses the source's own client and headers, so its interceptors and cookies apply to the
        // request.
        val s = source(call) as? HttpSource ?: error("这个源不支持取图")
        val request = Request.Builder()
            .url(call.argument<String>("url")!!)
            .headers(s.headers)
            .build()
        // Any status outside 2xx fails; e.g. 404 yields "封面地址返回了 HTTP 404".
        return s.client.newCall(request).execute().use {
            if (!it.isSuccessful) error("封面地址返回了 HTTP ${it.code}")
            it.body.bytes()
        }
    }

    // ---- 源设置界面 ----
    // 把扩展搭出来的 PreferenceScreen 读成列表交给 Flutter 侧展示。

    private fun <T> onMain(block: () -> T): T {
        // The calling worker blocks in get() until the main thread has run the task. It must be
        // called from a pool thread: on the main thread the posted task could never run while
        // get() waits.
        val task = FutureTask { block() }
        main.post(task)
        return try { task.get() } catch (e: ExecutionException) {
            // Unwraps ExecutionException so that onMethodCall reports the real cause.
            throw e.cause ?: e
        }
    }

    /**
     * Used only from the main thread via onMain, so a plain HashMap is used. Each screen is built
     * once per source key and kept, so the listeners the extension attached stay in place across
     * calls.
     */
    private val screens = HashMap<String, PreferenceScreen>()

    private fun screenOf(call: MethodCall): PreferenceScreen? {
        val key = call.argument<String>("source")!!
        // For a non-configurable source this returns null, and callers answer with an empty list.
        val s = source(call) as? ConfigurableSource ?: return null
        return screens[key] ?: run {
            val ctx = ContextThemeWrapper(app, android.R.style.Theme_DeviceDefault)
            val pm = PreferenceManager(ctx)
            // Each source gets its own preferences file named after its id; e.g. id 42 gives
            // "source_42".
            pm.sharedPreferencesName = "source_${s.id}"
            val screen = pm.createPreferenceScreen(ctx)
            s.setupPreferenceScreen(screen)
            screens[key] = screen
            screen
        }
    }

    private fun prefs(call: MethodCall): List<Map<String, Any?>> {
        val screen = screenOf(call) ?: return emptyList()
        // Reads only the screen's direct children; entries inside categories are not listed.
        // Hidden and keyless entries are skipped.
        return (0 until screen.preferenceCount).map { screen.getPreference(it) }
            .filter { it.isVisible && it.key != null }
            .map { p ->
                val m = mutableMapOf<String, Any?>(
                    "key" to p.key,
                    "title" to p.title?.toString(),
                    "summary" to runCatching { p.summary?.toString() }.getOrNull(),
                    "enabled" to p.isEnabled,
                )
                // Any other preference type is reported as "other" with no value, so Dart can show
                // it but not edit it.
                when (p) {
                    is ListPreference -> m += mapOf(
                        "type" to "list", "entries" to p.entries?.map { it.toString() },
                        "values" to p.entryValues?.map { it.toString() }, "value" to p.value,
                    )
                    is MultiSelectListPreference -> m += mapOf(
                        "type" to "multi", "entries" to p.entries?.map { it.toString() },
                        "values" to p.entryValues?.map { it.toString() }, "value" to p.values.toList(),
                    )
                    is TwoStatePreference -> m += mapOf("type" to "switch", "value" to p.isChecked)
                    is EditTextPreference -> m += mapOf("type" to "text", "value" to p.text)
                    else -> m["type"] = "other"
                }
                m
            }
    }

    /** 按照真正的 Preference 契约提交一次改动：先调 callChangeListener，同意了才真正写入。 */
    private fun setPref(call: MethodCall): List<Map<String, Any?>> {
        val screen = screenOf(call) ?: return emptyList()
        val key = call.argument<String>("key")!!
        val value = call.argument<Any?>("value")
        // Value casts follow the Dart type for each kind; a wrong type throws ClassCastException,
        // which is reported as an error. An unknown key gives null and lands in the error branch.
        when (val p = screen.findPreference<Preference>(key)) {
            is ListPreference -> (value as String).also { v ->
                if (p.callChangeListener(v)) p.value = v
            }
            is MultiSelectListPreference -> (value as List<*>).map { it.toString() }.toSet().also { v ->
                if (p.callChangeListener(v)) p.values = v
            }
            is TwoStatePreference -> (value as Boolean).also { v ->
                if (p.callChangeListener(v)) p.isChecked = v
            }
            is EditTextPreference -> (value as String).also { v ->
                if (p.callChangeListener(v)) p.text = v
            }
            else -> error("不支持修改这一项")
        }
        // Returns the refreshed list so Dart sees the stored value and anything the change
        // listener altered, such as summaries.
        return prefs(call)
    }

    /**
     * Non-HTTP sources have no headers and get an empty map.
     */
    private fun headersOf(s: Source): Map<String, String> =
        (s as? HttpSource)?.headers?.toMap() ?: emptyMap()

    private fun mangaToMap(m: SManga): Map<String, Any?> {
        // The memo is sent as JSON text; if reading it throws, memo becomes null.
        val memo = runCatching { m.memo.toString() }.getOrNull()
        return mapOf(
            "url" to m.url, "title" to m.title, "author" to m.author, "artist" to m.artist,
            "description" to m.description, "genre" to m.genre, "status" to m.status,
            "thumbnail" to m.thumbnail_url,
            "memo" to memo,
        )
    }

    /**
     * Reverses `mangaToMap` for the fields needed later: url is required, title defaults to "",
     * and memo is parsed only when non-blank.
     */
    private fun mangaFromMap(map: Map<String, Any?>): SManga = SManga.create().apply {
        url = map["url"] as String
        title = map["title"] as? String ?: ""
        thumbnail_url = map["thumbnail"] as? String
        (map["memo"] as? String)?.takeIf { it.isNotBlank() }?.let { runCatching { memo = Json.parseToJsonElement(it) as JsonObject } }
    }

    companion object {
        /** 把方法通道挂到引擎上。 */
        fun register(context: Context, messenger: BinaryMessenger) {
            // The channel name must match the one used on the Dart side; each call creates its own
            // host with a new source registry.
            MethodChannel(messenger, "comic/mihon")
                .setMethodCallHandler(MihonHost(context.applicationContext as Application))
        }
    }
}
