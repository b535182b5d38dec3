/*
 * Runs LegadoHost's jobs through the comic/legado channel against a local HTTP site and a single
 * book source built as JSON, whose rules point at that site. Before each test the source is
 * loaded, and its id, the site's URL, must come back; after each test the site is closed. The
 * tests check parsed book fields, the requests the site recorded, the calls the host makes back to
 * Dart, the stored key-value data, login headers and proxy routing.
 */
package com.example.comic

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.DartExecutor
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Each job of `comic/legado`, through MainActivity's channel, on a book source read from a local site. */
@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class LegadoHostTest {
    /**
     * Routes each request by path and method, and the search page echoes the POST body as the
     * first book's name so that tests can see the filled-in template.
     */
    private val site = Site { r ->
        val path = r.url.encodedPath
        when {
            path == "/search" && r.method == "POST" -> page(
                """<div class="book"><a class="name" href="/book/1">${r.body?.utf8()}</a><span class="author">ann</span>
                <span class="kind">Fantasy</span><span class="kind">Magic</span><img src="/cover/1.jpg"></div>
                <div class="book"><a class="name" href="/book/2">Book Two</a></div>""",
            )
            path == "/explore/hot" -> page("""{"data":[{"title":"Hot ${r.url.queryParameter("page")}","writer":"Bo","url":"/book/2"}]}""")
            path == "/book/1" -> page(
                """<h1 id="title">Book One</h1><p class="intro">Line one<br>Line two &amp; more</p><a id="toc" href="/toc/1?p=1">目录</a>""",
            )
            path == "/toc/1" && r.url.queryParameter("p") == "1" ->
                page("""<ul class="chapters"><li><a href="/c/1">第一章 开始</a></li><li><a href="/c/2">第二章</a></li></ul><a class="next" href="/toc/1?p=2">next</a>""")
            path == "/toc/1" -> page("""<ul class="chapters"><li><a href="/c/3">第三章</a></li></ul>""")
            // The first chapter page carries an AD token for replaceRegex and links to a second
            // content page.
            path == "/c/1" -> page("""<div id="content"><p>Para one AD123</p><p>Para two</p></div><a id="next" href="/c/1_2">下一页</a>""")
            path == "/c/1_2" -> page("""<div id="content"><p>Para three</p></div>""")
            path == "/login" -> page("""{"token":"${r.url.queryParameter("u")}-token"}""")
            else -> null
        }
    }
    /**
     * The site's URL is both the source id and the base against which relative rule addresses
     * resolve.
     */
    private val id = site.url()
    /**
     * The tests below check the header, the POST search with its templated body, the titled
     * explore entry and the login script that stores a Bearer header.
     */
    private val source = JSONObject(
        mapOf(
            "bookSourceUrl" to id,
            "bookSourceName" to "Test",
            "header" to """{"X-Src":"test"}""",
            "searchUrl" to """/search,{"method":"POST","body":"q={{key}}&p={{page}}"}""",
            "exploreUrl" to "热门::/explore/hot?page={{page}}",
            "loginUrl" to """@js:function login() {
                var r = java.ajax(source.key + "/login?u=" + result.user);
                source.putLoginHeader(JSON.stringify({Authorization: "Bearer " + JSON.parse(r).token}));
            }""",
            "loginUi" to """[{"name":"user","type":"text"},{"name":"Go","viewName":"'Sign in'","type":"button","action":"java.toast('hi')"}]""",
            "ruleSearch" to mapOf(
                "bookList" to "class.book", "name" to "class.name@text", "author" to "@css:.author@text@js:result.toUpperCase()",
                "kind" to "class.kind@text", "bookUrl" to "tag.a.0@href", "coverUrl" to "tag.img@src",
            ),
            "ruleExplore" to mapOf("bookList" to "$.data[*]", "name" to "$.title", "author" to "$.writer", "bookUrl" to "$.url"),
            "ruleBookInfo" to mapOf("name" to "id.title@text", "intro" to "class.intro@html", "tocUrl" to "id.toc@href"),
            "ruleToc" to mapOf(
                "chapterList" to "class.chapters@tag.li", "chapterName" to "tag.a@text@js:java.toNumChapter(result)",
                "chapterUrl" to "tag.a@href", "nextTocUrl" to "class.next@href",
            ),
            "ruleContent" to mapOf("content" to "id.content@tag.p@text", "nextContentUrl" to "id.next@href", "title" to "@js:nextChapterUrl", "replaceRegex" to "##\\s*AD\\d+##"),
        ),
    ).toString()
    /**
     * Holds the calls the host makes to Dart, as "method arguments", in arrival order.
     */
    private val events = ArrayList<String>()
    private lateinit var dart: DartExecutor

    private fun legado(method: String, vararg args: Pair<String, Any?>): DartSide.Reply =
        DartSide.call(dart, "comic/legado", method, mapOf("id" to id, *args))

    private fun ok(method: String, vararg args: Pair<String, Any?>): Any? =
        legado(method, *args).also { assertEquals(it.toString(), "OK", it.status) }.value

    @Before
    fun load() {
        dart = DartSide.start { _, call -> events.add("${call.method} ${call.arguments}") }
        assertEquals(id, (ok("load", "json" to source) as Map<String, Any?>)["id"])
    }

    @After
    fun close() = site.server.close()

    @Test
    fun searchPostsKeyAndPage() {
        val books = ok("search", "key" to "dragon", "page" to 2) as List<Map<String, Any?>>
        // The first name is the POST body, which proves that key and page reached the template;
        // the second name is plain text.
        assertEquals(listOf("q=dragon&p=2", "Book Two"), books.map { it["name"] })
        // The author rule takes the text and uppercases it with a script, so "ann" becomes "ANN".
        assertEquals("ANN", books[0]["author"])
        // Two kind elements come back joined by a comma.
        assertEquals("Fantasy,Magic", books[0]["kind"])
        assertEquals("$id/book/1", books[0]["bookUrl"])
        assertEquals("$id/cover/1.jpg", books[0]["coverUrl"])
        assertEquals("test", site.requests.last().headers["X-Src"])
    }

    @Test
    fun exploreKindsAndExplore() {
        // The entry splits at "::" into a title and a url, with the template left for explore to
        // fill, and page 3 then appears in the name.
        assertEquals(listOf(mapOf("title" to "热门", "url" to "/explore/hot?page={{page}}")), ok("exploreKinds"))
        val books = ok("explore", "url" to "/explore/hot?page={{page}}", "page" to 3) as List<Map<String, Any?>>
        assertEquals(listOf("Hot 3"), books.map { it["name"] })
        assertEquals("$id/book/2", books[0]["bookUrl"])
    }

    @Test
    fun infoTocAndContent() {
        val info = ok("info", "book" to mapOf("name" to "Book One", "bookUrl" to "$id/book/1")) as Map<String, Any?>
        // The intro rule takes HTML, so <br> becomes a line break and &amp; is decoded.
        assertEquals("Line one\nLine two & more", info["intro"])
        assertEquals("$id/toc/1?p=1", info["tocUrl"])
        val toc = ok("toc", "book" to info) as Map<String, Any?>
        val chapters = toc["chapters"] as List<Map<String, Any?>>
        // The chapters come from both table-of-contents pages, and toNumChapter turns 第一章 into
        // 第1章.
        assertEquals(listOf("第1章 开始", "第2章", "第3章"), chapters.map { it["title"] })
        // Indexes run on across pages, and totalChapterNum counts all three chapters.
        assertEquals(listOf(0, 1, 2), chapters.map { it["index"] })
        assertEquals(3, (toc["book"] as Map<*, *>)["totalChapterNum"])
        // The extra "next" entry reaches the title script as nextChapterUrl. Content follows
        // nextContentUrl to /c/1_2, while replaceRegex removes " AD123".
        val content = ok("content", "book" to toc["book"], "chapter" to chapters[0] + ("next" to "$id/c/2")) as Map<String, Any?>
        assertEquals("Para one\nPara two\nPara three", content["text"])
        assertEquals("$id/c/2", content["title"])
    }

    @Test
    fun loginKeepsAHeaderThatLaterRequestsCarry() {
        val ui = ok("loginUi") as Map<String, Any?>
        // A text row is labelled by its name, and a button by its evaluated viewName.
        assertEquals(listOf("user", "Sign in"), (ui["rows"] as List<Map<*, *>>).map { it["label"] })
        // login returns the submitted info, and the header its script stored must then ride on the
        // next search.
        assertEquals(mapOf("user" to "amy"), ok("login", "info" to mapOf("user" to "amy")))
        ok("search", "key" to "x", "page" to 1)
        assertEquals("Bearer amy-token", site.requests.last().headers["Authorization"])
    }

    @Test
    fun clickRunsTheScriptAndItsEventsReachDart() {
        ok("click", "js" to "source.refreshExplore(); java.searchBook('k'); java.reLoginView()")
        // The three script calls each yield one event, in call order.
        assertEquals(listOf("refreshExplore $id", "search k", "refreshLogin $id"), events)
    }

    @Test
    fun aWaitingBrowserGivesUpWhenItsScreenIsDestroyed() {
        // A real activity registers the channels, and a helper thread waits until a dialog is
        // shown, then destroys the screen on the main looper. The waiting script must then return
        // OK rather than hang.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = screen.get().flutterEngine!!.dartExecutor
        thread {
            while (ShadowDialog.getLatestDialog() == null) Thread.sleep(10)
            Handler(Looper.getMainLooper()).post { screen.destroy() }
        }
        assertEquals("OK", legado("click", "js" to "java.startBrowserAwait('$id/book/1', 'Book')").status)
    }

    @Test
    fun exportAndImportStore() {
        ok("click", "js" to "source.put('k', 'v1')")
        val store = ok("exportStore") as Map<String, String>
        // Source values are exported under sourceKv_<id>_<key>.
        assertEquals("v1", store["sourceKv_${id}_k"])
        ok("importStore", "data" to mapOf("sourceKv_${id}_k" to "v2"))
        ok("click", "js" to "java.put('seen', source.get('k'))")
        // After the import, the next export shows the imported value.
        assertEquals("v2", (ok("exportStore") as Map<String, String>)["sourceKv_${id}_k"])
    }

    @Test
    fun proxyCarriesTheSourceRequests() {
        // The proxy site echoes the request target, which through an HTTP proxy is the full
        // address, hence "via $id/search".
        val proxy = Site { r -> page("""<div class="book"><a class="name" href="/b">via ${r.target}</a></div>""") }
        ok("proxy", "type" to "http", "host" to "127.0.0.1", "port" to proxy.server.port)
        val books = ok("search", "key" to "x", "page" to 1) as List<Map<String, Any?>>
        assertEquals("via $id/search", books[0]["name"])
        // A proxy call without arguments clears the proxy, and with the proxy server closed the
        // search must still succeed directly.
        ok("proxy")
        proxy.server.close()
        assertEquals("q=x&p=1", (ok("search", "key" to "x", "page" to 1) as List<Map<String, Any?>>)[0]["name"])
    }

    @Test
    fun removeForgetsTheSource() {
        assertEquals(true, ok("remove"))
        // After remove, jobs fail with the host's not-loaded error.
        assertEquals("ERROR legado 阅读源还没有加载", legado("exploreKinds").toString())
    }
}
