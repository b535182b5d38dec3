/*
 * Implements the catalogue calls as request, fetch and parse. Each call builds a Request with an
 * overridable or abstract builder, runs it on client through awaitSuccess, and hands the Response
 * to the matching abstract parser. The client comes from the NetworkHelper that Injekt supplies on
 * first use, so all sources that keep the default client share its proxy and connection pool. The
 * default request builders attach headers, which is built from headersBuilder once.
 */
package eu.kanade.tachiyomi.source.online

import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.network.awaitSuccess
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangaUpdate
import eu.kanade.tachiyomi.source.model.MangasPage
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import java.security.MessageDigest
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A source that reads a site over HTTP. It does the fetching through [client]; an extension
 * builds the requests and parses the responses.
 */
abstract class HttpSource : CatalogueSource {
    protected val network: NetworkHelper by lazy { Injekt.get<NetworkHelper>() }

    abstract val baseUrl: String

    /** Raise it when the source's ids change, so that they don't meet the old ones. */
    open val versionId = 1

    /**
     * The id is the MD5 of the lowercased name, lang and versionId, for example "name/en/1". Its
     * first eight bytes form a big-endian Long whose sign bit is cleared, so the id is never
     * negative and stays the same while those three values do.
     */
    override val id: Long by lazy {
        val digest = MessageDigest.getInstance("MD5").digest("${name.lowercase()}/$lang/$versionId".toByteArray())
        (0..7).fold(0L) { id, i -> id shl 8 or (digest[i].toLong() and 0xff) } and Long.MAX_VALUE
    }

    /**
     * Built on first use, so headersBuilder is called once and later changes to what it would
     * return are not seen.
     */
    val headers: Headers by lazy { headersBuilder().build() }

    open val client: OkHttpClient get() = network.client

    override val filterList: FilterList get() = FilterList()

    protected open fun headersBuilder() = Headers.Builder()

    override suspend fun getPopularManga(page: Int) = popularMangaParse(fetch(popularMangaRequest(page)))
    override suspend fun getLatestUpdates(page: Int) = latestUpdatesParse(fetch(latestUpdatesRequest(page)))
    override suspend fun getSearchManga(page: Int, query: String, filters: FilterList) =
        searchMangaParse(fetch(searchMangaRequest(page, query, filters)))

    /**
     * With both flags false, no request is made and the given manga and chapters come back
     * unchanged.
     */
    override suspend fun getMangaUpdate(manga: SManga, chapters: List<SChapter>, fetchDetails: Boolean, fetchChapters: Boolean) =
        MangaUpdate(
            if (fetchDetails) mangaDetailsParse(fetch(mangaDetailsRequest(manga))) else manga,
            if (fetchChapters) chapterListParse(fetch(chapterListRequest(manga))) else chapters,
        )

    override suspend fun getPageList(chapter: SChapter) = pageListParse(fetch(pageListRequest(chapter)))

    open suspend fun getImageUrl(page: Page): String = imageUrlParse(fetch(imageUrlRequest(page)))

    /** The image's response, unread: the caller closes it. */
    open suspend fun getImage(page: Page): Response = fetch(imageRequest(page))

    /**
     * Every fetch goes through client, so overriding client changes all of them.
     */
    private suspend fun fetch(request: Request): Response = client.newCall(request).awaitSuccess()

    protected abstract fun popularMangaRequest(page: Int): Request
    protected abstract fun popularMangaParse(response: Response): MangasPage
    protected abstract fun latestUpdatesRequest(page: Int): Request
    protected abstract fun latestUpdatesParse(response: Response): MangasPage
    protected abstract fun searchMangaRequest(page: Int, query: String, filters: FilterList): Request
    protected abstract fun searchMangaParse(response: Response): MangasPage
    protected abstract fun mangaDetailsParse(response: Response): SManga
    protected abstract fun chapterListParse(response: Response): List<SChapter>
    protected abstract fun pageListParse(response: Response): List<Page>
    protected abstract fun imageUrlParse(response: Response): String

    /**
     * manga.url is appended to baseUrl as it stands, so it must be a path such as "/manga/1".
     */
    protected open fun mangaDetailsRequest(manga: SManga) = Request.Builder().url(baseUrl + manga.url).headers(headers).build()
    /**
     * By default the chapter list is read from the same page as the details.
     */
    protected open fun chapterListRequest(manga: SManga) = mangaDetailsRequest(manga)
    protected open fun pageListRequest(chapter: SChapter) = Request.Builder().url(baseUrl + chapter.url).headers(headers).build()
    protected open fun imageUrlRequest(page: Page) = Request.Builder().url(page.url).headers(headers).build()
    /**
     * imageUrl must be set, for example from getImageUrl, before the image is requested.
     */
    protected open fun imageRequest(page: Page) = Request.Builder().url(page.imageUrl!!).headers(headers).build()
}
