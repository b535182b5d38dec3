package com.example.comic.legado

import android.util.Base64
import com.example.comic.Site
import com.example.comic.page
import java.security.KeyPairGenerator
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules, requests and helpers that the book-source jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val html = """<ul id="list"><li class="a b">one</li><li class="a">two</li><li class="a b">three</li><li>four</li></ul>
        <a href="/x?id=1">link</a>"""

    private fun ctx(json: String = """{"bookSourceUrl":"http://src"}""") =
        RuleContext(BookSource(JSONObject(json))).apply { baseUrl = "http://site/dir/"; content = html }

    @Before
    fun init() = Store.init(RuntimeEnvironment.getApplication())

    @Test
    fun scriptsAndTemplates() {
        val c = ctx()
        assertEquals("ONE", c.getString("id.list@tag.li.0@text<js>result.toUpperCase()</js>"))
        assertEquals("one!", c.getString("id.list@tag.li.0@text@js:result + '!'"))
        assertEquals("n=2", c.getString("{{'n=' + (1 + 1)}}", "x"))
        assertEquals(listOf("a", "b"), c.getStringList("@js:'a\\nb'"))
    }

    @Test
    fun rulesOnANodeCollection() {
        val c = ctx()
        assertEquals("one\nthree", c.getString("tag.li@text", c.getElement("class.b")))
        assertEquals("one\nthree", c.getString("@js:java.getString('tag.li@text', java.getElement('class.b'))"))
    }

    @Test
    fun timeFormatOfAnyOtherStringIsNow() {
        assertEquals(SimpleDateFormat("yyyy/MM/dd").format(Date()), ctx().api.timeFormat("soon").substringBefore(' '))
    }

    @Test
    fun xpathAttribute() {
        assertEquals("http://site/x?id=1", ctx().getString("//a/@href", isUrl = true))
    }

    @Test
    fun shorthandIndexesRangesExclusionsAndClasses() {
        val c = ctx()
        assertEquals(listOf("two"), c.getStringList("tag.li[1]@text"))
        assertEquals(listOf("one", "four"), c.getStringList("tag.li[0,-1]@text"))
        assertEquals(listOf("two", "three"), c.getStringList("tag.li[1:2]@text"))
        assertEquals(listOf("three", "four"), c.getStringList("tag.li[!0,1]@text"))
        assertEquals(listOf("two", "four"), c.getStringList("tag.li!0:2@text"))
        assertEquals(listOf("one", "three"), c.getStringList("class.a b@text"))
        assertEquals(listOf("one", "two", "three"), c.getStringList("class.a@text"))
    }

    @Test
    fun urlOptionsHeadersAndCookies() {
        val site = Site { page("ok:" + it.body?.utf8(), "Set-Cookie", "sid=abc; Path=/") }
        val c = ctx("""{"bookSourceUrl":"${site.url()}","header":"@js:JSON.stringify({'X-A': '1'})"}""")
        c.baseUrl = site.url()
        val req = UrlRequest(c, """/s?p={{page}}<js>result + '&k=' + key</js>,{"method":"POST","body":"q={{key}}","headers":{"X-B":"2"}}""", "kw", 3)
        assertEquals(site.url("/s?p=3&k=kw"), req.url)
        assertEquals("ok:q=kw", req.fetch().body())
        val first = site.requests.last()
        assertEquals("POST" to "1", first.method to first.headers["X-A"])
        assertEquals("2", first.headers["X-B"])
        assertEquals("abc", RuleContext.cookie.getCookie(site.url(), "sid"))
        UrlRequest(c, "/again").fetch()
        assertEquals("sid=abc", site.requests.last().headers["Cookie"])
        site.server.close()
    }

    @Test
    fun cookieOfASubDomainIsKeptForItsApex() {
        RuleContext.cookie.replaceCookie("https://m.book.example.com/a", "a=1; b=2")
        assertEquals("2", RuleContext.cookie.getCookie("book.example.com", "b"))
        assertEquals("", RuleContext.cookie.getCookie("other.com", "b"))
    }

    @Test
    fun jsUrlSearchParams() {
        val u = ctx().api.toURL("/p?a=1&b=x%20y", "http://h.com/d/")
        assertEquals(mapOf("a" to "1", "b" to "x y"), u.searchParams)
        assertEquals("http://h.com", u.origin)
    }

    @Test
    fun signaturesWithEcAndRsaKeys() {
        for ((family, algorithm) in listOf("EC" to "SHA256withECDSA", "RSA" to "SHA256withRSA")) {
            val pair = KeyPairGenerator.getInstance(family).genKeyPair()
            val pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.encodeToString(pair.private.encoded, Base64.DEFAULT) + "-----END PRIVATE KEY-----"
            val sig = ctx().api.createSign(algorithm).setPrivateKey(pem).sign("data")
            val verify = Signature.getInstance(algorithm).apply { initVerify(pair.public); update("data".toByteArray()) }
            assertTrue(algorithm, verify.verify(sig))
        }
    }

    @Test
    fun cryptoAndDataHelpers() {
        val aes = ctx().api.createSymmetricCrypto("AES/CBC/PKCS5Padding", "0123456789abcdef", "fedcba9876543210")
        val hex = aes.encryptHex("secret")
        assertEquals("secret", aes.decryptStr(hex))
        assertEquals("secret", aes.decryptStr(aes.encryptBase64("secret")))
        val pair = KeyPairGenerator.getInstance("RSA").genKeyPair()
        val rsa = ctx().api.createAsymmetricCrypto("RSA").setPublicKey(Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
            .setPrivateKey(pair.private.encoded)
        assertEquals("x".repeat(600), rsa.decryptStr(rsa.encrypt("x".repeat(600)), false))
        assertArrayEquals(byteArrayOf(1, -1), cipherBytes("01ff"))
        assertEquals(null, keyBytes(null))
    }

    @Test
    fun chineseConversions() {
        val api = ctx().api
        assertEquals("简体中文", api.t2s("簡體中文"))
        assertEquals("簡體中文", api.s2t("简体中文"))
        assertEquals("第123章 一起", api.toNumChapter("第一百二十三章 一起"))
        assertEquals("第10回 第102节", api.toNumChapter("第十回 第一〇二节"))
        assertEquals(null, api.toNumChapter(null))
    }

    @Test
    fun htmlToText() {
        assertEquals("a & b\nc\nd", Html.toText("<div> a &amp; b </div><p>c<br>d</p><p> </p>"))
        assertEquals("x\ny", Html.toText(" x \n\n y "))
    }
}
