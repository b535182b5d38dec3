/*
 * Converts books and chapters to and from the string-keyed maps that travel over the channel, and
 * packs each one's variables as a single JSON string under "variable". Book.from starts from the
 * source's URL, name and default type, then lets fields from the map replace them, while
 * Chapter.from gives null for a null map. The private helpers at the end read absent fields as
 * empty strings. They merge variable JSON into the map and skip it when it is missing, blank or
 * malformed.
 */
package com.example.comic.legado

import org.json.JSONObject

/** 一本书：搜索、详情、目录之间经 Dart 端传递的 map 与它互转，变量也在其中。 */
class Book {
    var name = ""
    var author = ""
    var kind = ""
    var wordCount = ""
    var latestChapterTitle = ""
    var intro = ""
    var coverUrl = ""
    var bookUrl = ""
    var tocUrl = ""
    var origin = ""
    var originName = ""
    var type = 0
    var totalChapterNum = 0
    /**
     * The map keeps insertion order, so toMap writes variables in the order they were first put.
     */
    val variableMap = LinkedHashMap<String, String>()

    fun putVariable(key: String, value: String?) = putVariable(variableMap, key, value)

    fun toMap(): Map<String, Any?> = mapOf(
        "name" to name, "author" to author, "kind" to kind, "wordCount" to wordCount,
        "latestChapterTitle" to latestChapterTitle, "intro" to intro, "coverUrl" to coverUrl,
        "bookUrl" to bookUrl, "tocUrl" to tocUrl, "origin" to origin, "originName" to originName,
        "type" to type, "totalChapterNum" to totalChapterNum, "variable" to JSONObject(variableMap).toString(),
    )

    companion object {
        /** 读回 toMap 给出的 map；没有的字段取书源的默认值。 */
        fun from(map: Map<String, Any?>?, source: BookSource): Book = Book().apply {
            origin = source.bookSourceUrl
            originName = source.bookSourceName
            type = source.defaultBookType
            // The source defaults are set before this return, so a null map still gives a book
            // tied to its source.
            if (map == null) return@apply
            name = text(map, "name")
            author = text(map, "author")
            kind = text(map, "kind")
            wordCount = text(map, "wordCount")
            latestChapterTitle = text(map, "latestChapterTitle")
            intro = text(map, "intro")
            coverUrl = text(map, "coverUrl")
            bookUrl = text(map, "bookUrl")
            tocUrl = text(map, "tocUrl")
            // An empty or missing origin keeps the source's URL rather than blanking it.
            origin = text(map, "origin").ifEmpty { origin }
            originName = text(map, "originName").ifEmpty { originName }
            // A type that is not a Number, such as the string "1", falls back to the source's
            // default type.
            type = (map["type"] as? Number)?.toInt() ?: type
            totalChapterNum = (map["totalChapterNum"] as? Number)?.toInt() ?: 0
            readVariables(map, variableMap)
        }
    }
}

/** 目录里的一章。 */
class Chapter {
    var title = ""
    var url = ""
    var index = 0
    var isVolume = false
    var isVip = false
    var isPay = false
    var tag: String? = null
    var baseUrl = ""
    val variableMap = LinkedHashMap<String, String>()

    fun putVariable(key: String, value: String?) = putVariable(variableMap, key, value)

    fun toMap(): Map<String, Any?> = mapOf(
        "title" to title, "url" to url, "index" to index, "isVolume" to isVolume, "isVip" to isVip,
        "isPay" to isPay, "tag" to tag, "baseUrl" to baseUrl,
        "variable" to JSONObject(variableMap).toString(),
    )

    companion object {
        fun from(map: Map<String, Any?>?): Chapter? = map?.let {
            Chapter().apply {
                title = text(map, "title")
                url = text(map, "url")
                index = (map["index"] as? Number)?.toInt() ?: 0
                // Only a Boolean true counts, so "true" as a string, or the number 1, gives false.
                isVolume = map["isVolume"] == true
                isVip = map["isVip"] == true
                isPay = map["isPay"] == true
                tag = map["tag"] as? String
                baseUrl = text(map, "baseUrl")
                readVariables(map, variableMap)
            }
        }
    }
}

/**
 * An absent or null value gives "", and other values go through toString, so 3 becomes "3".
 */
private fun text(map: Map<String, Any?>, key: String): String = map[key]?.toString().orEmpty()

private fun putVariable(variables: MutableMap<String, String>, key: String, value: String?) {
    // A null value deletes the key instead of storing "null".
    if (value == null) variables.remove(key) else variables[key] = value
}

private fun readVariables(map: Map<String, Any?>, into: MutableMap<String, String>) {
    val json = (map["variable"] as? String)?.takeIf { it.isNotBlank() } ?: return
    // Keys from the JSON overwrite same-named entries already in the map, and malformed JSON
    // leaves the map unchanged.
    runCatching { JSONObject(json) }.getOrNull()?.let { o -> o.keys().forEach { into[it] = o.optString(it) } }
}
