package eu.kanade.tachiyomi.source

import androidx.preference.PreferenceScreen
import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangaUpdate
import eu.kanade.tachiyomi.source.model.MangasPage
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga

/** A source of manga, as an extension declares it. */
interface Source {
    val id: Long
    val name: String
    val lang: String
}

/** A source whose catalogue can be listed and searched. */
interface CatalogueSource : Source {
    val supportsLatest: Boolean
    val filterList: FilterList

    suspend fun getPopularManga(page: Int): MangasPage
    suspend fun getSearchManga(page: Int, query: String, filters: FilterList): MangasPage
    suspend fun getLatestUpdates(page: Int): MangasPage

    /** The manga's details and chapters, each fetched only when asked for. */
    suspend fun getMangaUpdate(manga: SManga, chapters: List<SChapter>, fetchDetails: Boolean, fetchChapters: Boolean): MangaUpdate
    suspend fun getPageList(chapter: SChapter): List<Page>
}

/** A source with settings, which it adds to the screen that the host gives it. */
interface ConfigurableSource : Source {
    fun setupPreferenceScreen(screen: PreferenceScreen)
}

/** Makes the sources of an extension that declares several. */
interface SourceFactory {
    fun createSources(): List<Source>
}
