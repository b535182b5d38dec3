package eu.kanade.tachiyomi.source.model

import kotlinx.serialization.json.JsonObject

class SManga {
    lateinit var url: String
    lateinit var title: String
    var author: String? = null
    var artist: String? = null
    var description: String? = null
    var genre: String? = null
    var status = UNKNOWN
    var thumbnail_url: String? = null

    /** What the source keeps for itself with the manga. */
    var memo = JsonObject(emptyMap())

    /** Takes the details that [other] holds; url and title stay. */
    fun copyFrom(other: SManga) {
        other.author?.let { author = it }
        other.artist?.let { artist = it }
        other.description?.let { description = it }
        other.genre?.let { genre = it }
        if (other.status != UNKNOWN) status = other.status
        other.thumbnail_url?.let { thumbnail_url = it }
        if (other.memo.isNotEmpty()) memo = other.memo
    }

    companion object {
        const val UNKNOWN = 0
        const val ONGOING = 1
        const val COMPLETED = 2

        @JvmStatic
        fun create() = SManga()
    }
}

class SChapter {
    lateinit var url: String
    lateinit var name: String
    var date_upload = 0L
    var scanlator: String? = null

    /** What the source keeps for itself with the chapter; it comes back in getPageList. */
    var memo = JsonObject(emptyMap())

    companion object {
        @JvmStatic
        fun create() = SChapter()
    }
}

class Page(val index: Int, val url: String = "", var imageUrl: String? = null)

class MangasPage(val mangas: List<SManga>, val hasNextPage: Boolean)

class FilterList(list: List<Any> = emptyList()) : List<Any> by list

/** What getMangaUpdate gives: the manga and its chapters. */
class MangaUpdate(val manga: SManga, val chapters: List<SChapter>)
