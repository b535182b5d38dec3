package com.example.comic

import eu.kanade.tachiyomi.network.awaitSingle
import io.flutter.embedding.engine.DartExecutor
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.InjektScope
import uy.kohesive.injekt.registry.default.DefaultRegistrar

/** Each job of `comic/mihon`, through MainActivity's channel, with the sample extension's APK and a local site. */
@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class MihonHostTest {
    private val apk = "target/sample-extension.apk"
    private val site = Site { r ->
        val q = r.url.queryParameter("q")
        val sort = r.url.queryParameter("sort")
        when (r.url.encodedPath) {
            "/list" -> page(
                """<div class="manga"><a href="/manga/1">${q ?: sort} ${r.url.queryParameter("lang")} ${r.url.queryParameter("genres")}</a>
                <img src="/cover/1.png"></div>${if (sort == "popular") "<a class=\"next\" href=\"/\">more</a>" else ""}""",
            )
            "/manga/1" -> page(
                """<h1>Full Title</h1><p class="author">Ann</p><p class="genre">Action</p><p class="status">completed</p>
                <div class="description">About it</div><ul class="chapters">
                <li><a href="/chapter/11" data-date="2024-01-02" data-group="Team" data-key="k11">Chapter 1</a></li></ul>""",
            )
            "/chapter/11" -> page(
                """<img class="page" src="/img/1.png?${r.url.query}"><img class="page" data-page="/page/2">""",
            )
            "/page/2" -> page("""<img src="/img/2.png">""")
            "/img/1.png", "/img/2.png", "/cover/1.png" -> page(r.url.encodedPath + " bytes")
            else -> null
        }
    }
    private lateinit var dart: DartExecutor
    private var key = ""

    private fun mihon(method: String, vararg args: Pair<String, Any?>) =
        DartSide.call(dart, "comic/mihon", method, mapOf("source" to key, *args))

    private fun ok(method: String, vararg args: Pair<String, Any?>): Any? =
        mihon(method, *args).also { assertEquals(it.toString(), "OK", it.status) }.value

    private fun prefs(list: Any?) = (list as List<Map<String, Any?>>).associate { it["key"] to it["value"] }

    @Before
    fun load() {
        Injekt = InjektScope(DefaultRegistrar()) // each test has its own app
        dart = DartSide.start()
        val sources = ok("load", "path" to apk) as List<Map<String, Any?>>
        assertEquals(listOf("en", "ja"), sources.map { it["lang"] })
        key = sources[0]["key"] as String
        ok("setPref", "key" to "base_url", "value" to site.url())
    }

    @After
    fun close() = site.server.close()

    @Test
    fun apkInfo() {
        assertEquals(
            mapOf("pkg" to "org.example.samplesite", "version" to "1.4.3", "label" to "Sample Site", "nsfw" to true),
            ok("apkInfo", "path" to apk),
        )
    }

    @Test
    fun popularLatestAndSearch() {
        val popular = ok("popular", "page" to 1) as Map<String, Any?>
        assertEquals("popular en null", (popular["mangas"] as List<Map<*, *>>)[0]["title"])
        assertEquals(true, popular["hasNext"])
        val latest = ok("latest", "page" to 2) as Map<String, Any?>
        assertEquals("latest en null", (latest["mangas"] as List<Map<*, *>>)[0]["title"])
        assertEquals(false, latest["hasNext"])
        val found = ok("search", "page" to 1, "query" to "one piece") as Map<String, Any?>
        val manga = (found["mangas"] as List<Map<*, *>>)[0]
        assertEquals("one piece en null", manga["title"])
        assertEquals(site.url("/cover/1.png"), manga["thumbnail"])
    }

    @Test
    fun detailsPagesImageAndFetch() {
        val details = ok("details", "manga" to mapOf("url" to "/manga/1", "title" to "Short")) as Map<String, Any?>
        val manga = details["manga"] as Map<String, Any?>
        assertEquals(listOf("/manga/1", "Full Title", "Ann", 2), listOf(manga["url"], manga["title"], manga["author"], manga["status"]))
        val chapter = (details["chapters"] as List<Map<String, Any?>>).single()
        assertEquals(listOf("Chapter 1", 1704153600000L, "Team", """{"key":"k11"}"""), listOf(chapter["name"], chapter["date"], chapter["scanlator"], chapter["memo"]))
        val pages = ok("pages", "url" to "/chapter/11", "memo" to chapter["memo"]) as List<Map<String, Any?>>
        assertEquals(site.url("/img/1.png?quality=high&key=k11"), pages[0]["imageUrl"])
        assertEquals(null, pages[1]["imageUrl"])
        assertEquals("/img/1.png bytes", String(ok("image", "index" to 0, "imageUrl" to pages[0]["imageUrl"]) as ByteArray))
        assertEquals("/img/2.png bytes", String(ok("image", "index" to 1, "url" to pages[1]["url"]) as ByteArray))
        assertEquals("/cover/1.png bytes", String(ok("fetch", "url" to site.url("/cover/1.png")) as ByteArray))
    }

    @Test
    fun prefsAndSetPref() {
        assertEquals(
            mapOf("base_url" to site.url(), "quality" to "high", "genres" to emptyList<String>(), "show_scanlator" to true),
            prefs(ok("prefs")),
        )
        assertEquals(site.url(), prefs(ok("setPref", "key" to "base_url", "value" to "ftp://nope"))["base_url"])
        ok("setPref", "key" to "genres", "value" to listOf("drama", "action"))
        ok("setPref", "key" to "quality", "value" to "low")
        val after = prefs(ok("setPref", "key" to "show_scanlator", "value" to false))
        assertEquals(listOf(listOf("drama", "action"), "low", false), listOf(after["genres"], after["quality"], after["show_scanlator"]))
        val popular = ok("popular", "page" to 1) as Map<String, Any?>
        assertEquals("popular en action,drama", (popular["mangas"] as List<Map<*, *>>)[0]["title"])
        val details = ok("details", "manga" to mapOf("url" to "/manga/1")) as Map<String, Any?>
        assertEquals(null, (details["chapters"] as List<Map<*, *>>)[0]["scanlator"])
    }

    @Test
    fun awaitingAnObservableThatEmitsNothingFails() {
        assertThrows(NoSuchElementException::class.java) { runBlocking { withTimeout(5_000) { Observable.empty<Int>().awaitSingle() } } }
    }

    @Test
    fun aCallCarriesItsProxy() {
        val proxy = Site { r ->
            if (r.headers["Proxy-Authorization"] == null) MockResponse(407, Headers.headersOf("Proxy-Authenticate", "Basic"), "")
            else page("""<div class="manga"><a href="/m">via ${r.target}</a></div>""")
        }
        val via = mapOf("type" to "http", "host" to "127.0.0.1", "port" to proxy.server.port, "user" to "u", "pass" to "p")
        val popular = ok("popular", "page" to 1, "proxy" to via) as Map<String, Any?>
        assertEquals("via ${site.url("/list?sort=popular&page=1&lang=en")}", (popular["mangas"] as List<Map<*, *>>)[0]["title"])
        proxy.server.close()
        val direct = ok("popular", "page" to 1) as Map<String, Any?>
        assertEquals("popular en null", (direct["mangas"] as List<Map<*, *>>)[0]["title"])
        assert(File(apk).exists())
    }
}
