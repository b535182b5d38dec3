/*
 * Evaluates book-source rule strings against the current content and returns strings, string lists
 * or nodes. Each public getter calls evaluate, which splits the rule into JavaScript blocks and
 * plain segments and feeds each segment's result into the next. Plain segments go through plain,
 * which handles @put:, ## regex cleanup and templates, then combine, which splits on &&, || or %%.
 * Each piece then reaches single, which dispatches to JSONPath, XPath, CSS or the jsoup shorthand
 * (built on step). During evaluation content is temporarily replaced by the input, and baseUrl is
 * used both to resolve links and as the HTML base URI.
 */
package com.example.comic.legado

import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import java.util.Locale
import kotlin.math.absoluteValue
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.select.Elements

/**
 * 书源规则求值上下文：把规则串在给定 baseUrl / 当前节点上解析成字符串或列表。
 * 调用方用 [getString] / [getStringList] / [getElements] / [getElement] / [evalJs]。
 *
 * 语法速览：
 *  - `$.` / `$[` / `@json:`  → JSONPath
 *  - `//` / `@xpath:`       → XPath（Element 上）
 *  - `@css:选择器@取值`       → CSS，取值为 text/html/all/owntext/textnodes 或任意属性名
 *  - `{{...}}` / `@get:{key}` / `@put:{...}` → 模板与变量
 *  - `&&` / `||` / `%%`     → 多规则（合并 / 第一个非空 / 交织）
 *  - `##正则##替换[##]`      → 正则替换
 */
class RuleContext(
    val source: BookSource,
    var book: Book? = null,
    var chapter: Chapter? = null
) {
    /**
     * Created once for the class, so every RuleContext and every script scope built by evalJs
     * shares the same cookie and cache objects.
     */
    companion object {
        val cookie = CookieApi()
        val cache = CacheApi()
    }

    /** 相对链接的基准 url */
    var baseUrl: String = ""

    /** 变量表 */
    val variables = LinkedHashMap<String, String>()

    val api = JsApi(this)

    /** 当前待解析的内容 */
    var content: Any? = null

    /** 下一章 URL */
    var nextChapterUrl: String? = null

    /** 标题；未设置时 JS 中取章节标题 */
    var title: String? = null

    var quiet = false

    var pendingBrowser: Map<String, Any?>? = null
    var deferBrowser = false

    /**
     * A new scope map is built on every call. src is set only when content is a String and is null
     * otherwise. title falls back to the chapter title.
     */
    fun evalJs(script: String, result: Any?, key: String? = null, page: Int? = null): Any? {
        val scope = mutableMapOf<String, Any?>(
            "java" to api,
            "cookie" to cookie,
            "cache" to cache,
            "source" to source,
            "book" to book,
            "chapter" to chapter,
            "result" to result,
            "baseUrl" to baseUrl,
            "title" to (title ?: chapter?.title),
            "src" to content as? String,
            "nextChapterUrl" to nextChapterUrl
        )
        // key and page are added only when given, so scripts run without them do not see those
        // names at all.
        if (key != null) scope["key"] = key
        if (page != null) scope["page"] = page
        return JsEngine.eval(source, script, scope)
    }

    // ===== 对外 API：字符串 =====
    /**
     * @param from 规则作用的内容，默认为当前 [content]；求值期间临时作为 [content]。
     */
    fun getString(rule: String?, from: Any? = content, isUrl: Boolean = false): String {
        // A blank rule returns at once, without evaluating anything or swapping content.
        if (rule.isNullOrBlank()) return ""
        val v = evaluate(rule, from, false)
        // Lists are joined one item per line after nulls are dropped, and only the joined string's
        // ends are trimmed; [" a", null, "b "] becomes "a\nb".
        var s = when (v) {
            null -> ""
            is List<*> -> v.filterNotNull().joinToString("\n") { JsEngine.stringify(it) }
            else -> JsEngine.stringify(v)
        }.trim()
        // Only the first line becomes the link, so a result of "p1.html\np2.html" resolves just
        // p1.html against baseUrl.
        if (isUrl) {
            if (s.isEmpty()) return ""
            // 链接只取第一行
            s = s.lineSequence().first().trim()
            return UrlRequest.absolute(baseUrl, s)
        }
        return s
    }

    /** 返回非空字符串列表；isUrl 时转为绝对地址 */
    fun getStringList(rule: String?, from: Any? = content, isUrl: Boolean = false): List<String> {
        if (rule.isNullOrBlank()) return emptyList()
        // wantList=true asks the last plain segment to return a list. A scalar result is split on
        // newlines instead, and every item is trimmed and dropped if empty.
        val v = evaluate(rule, from, true)
        val list = when (v) {
            null -> emptyList()
            is List<*> -> v.filterNotNull().map { JsEngine.stringify(it) }
            else -> JsEngine.stringify(v).split('\n')
        }.map { it.trim() }.filter { it.isNotEmpty() }
        // Each item is resolved against baseUrl separately.
        return if (isUrl) list.map { UrlRequest.absolute(baseUrl, it) } else list
    }

    /** 返回节点列表；前缀 "-" 表示倒序 */
    fun getElements(rule: String?, from: Any? = content): List<Any?> {
        if (rule.isNullOrBlank()) return emptyList()
        // 先剥去 "-" / "+" 倒序/正序前缀
        var r = rule.trim()
        var reverse = false
        // "-" reverses the final list and "+" is simply stripped; "-class.item" returns the
        // matching nodes last-first.
        if (r.startsWith("-")) { reverse = true; r = r.substring(1) }
        else if (r.startsWith("+")) { r = r.substring(1) }
        val v = evaluate(r, from, true, elements = true)
        val list = when (v) {
            null -> emptyList()
            is List<*> -> v.filterNotNull()
            else -> listOf(v)
        }
        return if (reverse) list.reversed() else list
    }

    fun getElement(rule: String?, from: Any? = content): Any? {
        if (rule.isNullOrBlank()) return null
        val v = evaluate(rule, from, false, elements = true)
        // When every item is a jsoup Element the list is wrapped in Elements so it can be passed
        // back as from. Mixed lists, empty lists and scalars are returned unchanged.
        return if (v is List<*> && v.isNotEmpty()) {
            if (v.all { it is Element }) Elements(v.filterIsInstance<Element>()) else v
        } else v
    }

    // ===== 求值管线 =====
    private fun evaluate(
        rule: String,
        from: Any?,
        wantList: Boolean,
        elements: Boolean = false
    ): Any? {
        // 把 content 临时换成 from 跑，做完恢复
        val save = content
        // Scripts see from as content (src). The finally block restores the old content only if
        // content is still this same object, so a value a script stored during evaluation is kept.
        content = from
        try {
            // Parts stay in source order. <js>…</js> bodies come from group 1 and @js: bodies from
            // group 2. "class.a@text<js>result+1</js>" gives [(false,"class.a@text"),
            // (true,"result+1")].
            val parts = ArrayList<Pair<Boolean, String>>() // (isJs, text)
            var cursor = 0
            for (m in jsBlock.findAll(rule)) {
                val text = rule.substring(cursor, m.range.first).trim()
                if (text.isNotEmpty()) parts.add(false to text)
                val body = m.groupValues[1].ifEmpty { m.groupValues[2] }
                parts.add(true to body)
                cursor = m.range.last + 1
            }
            val tail = rule.substring(cursor).trim()
            if (tail.isNotEmpty()) parts.add(false to tail)

            // Every part receives the previous part's result. Only the last part gets wantList and
            // elements, so intermediate plain parts yield joined strings rather than lists.
            var cur: Any? = from
            for (pi in parts.indices) {
                val last = pi == parts.size - 1
                if (parts[pi].first) {
                    // {{…}} inside a JS body is expanded against the current value before the
                    // script runs.
                    val script = if (parts[pi].second.contains("{{")) template(parts[pi].second, cur) else parts[pi].second
                    cur = evalJs(script, cur)
                } else {
                    cur = plain(parts[pi].second, cur, wantList && last, elements && last)
                }
            }
            return cur
        } finally {
            // 仅当 content 未被求值过程改动时恢复
            if (content === from) content = save
        }
    }

    private fun plain(raw: String, from: Any?, wantList: Boolean, elements: Boolean): Any? {
        // @put:{...} 存变量，本身替换为空
        var rule = raw
        // Each value of the JSON object is itself a rule, evaluated with getString against from
        // and stored under its key. The marker is removed from the rule even when JSON parsing
        // fails. The body cannot contain "}".
        rule = rule.replace(Regex("@put:(\\{[^}]+\\})", RegexOption.IGNORE_CASE)) { mm ->
            runCatching {
                val obj = JSONObject(mm.groupValues[1])
                for (k in obj.keys()) {
                    val ruleStr = obj.optString(k)
                    api.put(k, getString(ruleStr, from))
                }
            }; ""
        }
        // ##regex##replacement[##] 清洗
        val parts = rule.split("##")
        var replaceRegex: String? = null
        var replacement = ""
        var firstOnly = false
        // After splitting on "##", part 1 is the regex and part 2 the replacement. A fourth part
        // sets firstOnly: "@text##a##b" replaces all matches, while "@text##a##b##" splits into
        // four parts and sets firstOnly.
        if (parts.size > 1) {
            rule = parts[0]
            replaceRegex = parts[1]
            replacement = if (parts.size > 2) parts[2] else ""
            firstOnly = parts.size > 3
        }

        // An empty rule before "##" applies the cleanup directly to from.
        val value: Any? = if (rule.isBlank()) from else {
            // Template rules always produce a string and skip combine, so &&, || and %% inside
            // them are not split.
            if (rule.contains("{{") || rule.contains("@get:{", ignoreCase = true)) {
                template(rule, from)
            } else {
                combine(rule, from, wantList, elements)
            }
        }

        if (replaceRegex.isNullOrEmpty()) return value
        // If the pattern does not compile, plainApply falls back to a literal text replacement.
        val re = runCatching { Regex(replaceRegex) }.getOrNull()
        // 按结果类型分发，字符串项做正则替换
        return when (value) {
            is List<*> -> value.map { el -> if (el is String) plainApply(re, replaceRegex, replacement, firstOnly, el) else el }
            is String -> plainApply(re, replaceRegex, replacement, firstOnly, value)
            is Map<*, *>, is Element -> value   // 不适用正则
            null -> null
            else -> plainApply(re, replaceRegex, replacement, firstOnly, value.toString())
        }
    }

    /**
     * In firstOnly mode only the first match is rewritten and returned on its own, and no match
     * yields "". For example "id=12;id=34" with regex id=(\d+) and replacement $1 gives "12". The
     * replacement goes to Regex unchanged, so $n group references work.
     */
    private fun plainApply(re: Regex?, replaceRegex: String, replacement: String, firstOnly: Boolean, s: String): String {
        return if (re == null) s.replace(replaceRegex, replacement)
        else if (firstOnly) {
            val fm = re.find(s)
            if (fm != null) re.replaceFirst(fm.value, javaReplacement(replacement)) else ""
        } else re.replace(s, javaReplacement(replacement))
    }

    val jsBlock = Regex("<js>([\\s\\S]*?)</js>|@js:([\\s\\S]*)", RegexOption.IGNORE_CASE)

    private fun template(rule: String, from: Any?): String {
        // @get:{key}
        var out = rule.replace(Regex("@get:\\{([^}]+)\\}", RegexOption.IGNORE_CASE)) { m -> api.get(m.groupValues[1]) }
        out = out.replace(Regex("\\{\\{([\\s\\S]*?)\\}\\}")) { m ->
            val inner = m.groupValues[1].trim()
            when {
                inner.startsWith("$.") || inner.startsWith("$[") || inner.startsWith("@") || inner.startsWith("//") ->
                    getString(inner.removePrefix("@@"), from, false)
                else -> JsEngine.stringify(evalJs(inner, from))
            }
        }
        return out
    }

    private fun combine(rule: String, from: Any?, wantList: Boolean, elements: Boolean): Any? {
        // The separator is the first of &&, || and %% found in that order. A rule containing both
        // && and || is therefore split only on &&.
        val sep = listOf("&&", "||", "%%").firstOrNull { rule.contains(it) } ?: return single(rule, from, wantList, elements)
        val segs = rule.split(sep).map { it.trim() }
        val results = ArrayList<Any>()
        for (seg in segs) {
            val v = single(seg, from, wantList, elements)
            // Null, empty-list and empty-string results are skipped. With || the loop stops at the
            // first result that is not empty.
            if (v == null || (v is List<*> && v.isEmpty()) || (v is String && v.isEmpty())) continue
            results.add(v)
            if (sep == "||") break
        }
        if (results.isEmpty()) return null
        // In string mode every result is joined by newlines, and list results contribute one line
        // per item.
        if (!(wantList || elements)) {
            return results.joinToString("\n") { if (it is List<*>) it.joinToString("\n") else JsEngine.stringify(it) }
        }
        // wantList 或 elements：把每段作为独立分支，最后拼平（保留元素）
        val branches: List<List<Any?>> = results.map { if (it is List<*>) it.toList() else listOf(it) }
        // %% interleaves the branches: [a1,a2,a3] and [b1] give a1,b1,a2,a3. && and || simply
        // concatenate them.
        return if (sep == "%%") {
            val flat = ArrayList<Any?>()
            val max = branches.maxOf { it.size }
            for (i in 0 until max) for (b in branches) if (i < b.size) flat.add(b[i])
            flat
        } else branches.flatten()
    }

    /**
     * Explicit prefixes win. "//" counts as XPath only when from is not JSON. Unprefixed rules on
     * JSON content become JSONPath, so "data.name" becomes "$.data.name"; all others go to the
     * shorthand.
     */
    private fun single(raw: String, from: Any?, wantList: Boolean, elements: Boolean): Any? {
        val r = raw.trim()
        if (r.isEmpty()) return null
        val lower = r.lowercase(Locale.ROOT)

        // 显式前缀先分发
        if (lower.startsWith("@json:")) return jsonPath(r.substring(6), from, wantList)
        if (r.startsWith("$.") || r.startsWith("$[")) {
            return jsonPath(r, from, wantList)
        }
        if (lower.startsWith("@xpath:")) return xpath(r.substring(7), from, wantList, elements)
        if (r.startsWith("//") && !isJson(from)) return xpath(r, from, wantList, elements)
        if (lower.startsWith("@css:")) return css(r.substring(5), from, wantList, elements)

        // 无前缀：内容是 JSON 时按 JSONPath，否则按 shorthand 链式写法
        if (isJson(from)) {
            return jsonPath(if (r.startsWith("$")) r else "$.$r", from, wantList)
        }
        return shorthand(r.removePrefix("@@"), from, wantList, elements)
    }

    /**
     * Maps count as JSON, as do lists with no Element, including empty lists. So do strings whose
     * first non-space character is { or [, which leaves HTML strings as non-JSON.
     */
    private fun isJson(v: Any?): Boolean =
        v is Map<*, *> || (v is List<*> && v.none { it is Element }) || (v is String && (v.trimStart().startsWith("{") || v.trimStart().startsWith("[")))

    /** 解析成 JSONPath（com.jayway.jsonpath），from 是 JSON 字符串/Map/List */
    private fun jsonPath(path: String, from: Any?, wantList: Boolean): Any? {
        // A string that cannot be parsed returns null, as does a failed read. In list mode a
        // scalar result is wrapped in a one-item list.
        val root: Any? = if (from == null) return null
            else if (from is String) {
                runCatching { jsonConfig.jsonProvider().parse(from) }.getOrNull() ?: return null
            } else from
        val v = runCatching { JsonPath.using(jsonConfig).parse(root).read<Any?>(path.trim()) }.getOrNull()
        return if (wantList && v != null && v !is List<*>) listOf(v) else v
    }

    /**
     * SUPPRESS_EXCEPTIONS makes jayway return null for missing paths instead of throwing.
     */
    private val jsonConfig = Configuration.builder().options(Option.SUPPRESS_EXCEPTIONS).build()

    /**
     * Elements are cloned into a new div wrapper, so selecting under it never moves the original
     * nodes. Any other value is parsed as HTML, and baseUrl is used as the base URI only if it
     * starts with "http".
     */
    private fun element(from: Any?): Element? = when (from) {
        null -> null
        is Element -> from
        is Elements -> Element("div").also { div -> from.forEach { div.appendChild(it.clone()) } }
        else -> Jsoup.parse(from.toString(), baseUrl.takeIf { it.startsWith("http") } ?: "")
    }

    /**
     * The last '@' separates selector from extractor, so "div.item a@href" selects "div.item a"
     * and reads href. With no '@', or when nodes are wanted, the whole rule is a selector and a
     * node list is returned.
     */
    private fun css(rule: String, from: Any?, wantList: Boolean, elements: Boolean): Any? {
        val root = element(from) ?: return null
        // 末尾 @属性/@text/@html/@ownText/@textNodes/@all
        val at = rule.lastIndexOf('@')
        // 要节点时整条规则作选择器
        if (at < 0 || elements) return root.select(rule).toList()
        val sel = rule.substring(0, at); val attr = rule.substring(at + 1)
        val es = root.select(sel)
        val texts = extract(es, attr)
        return if (wantList) texts else texts.joinToString("\n")
    }

    /**
     * Empty strings are dropped from every mode. html removes script and style from a clone,
     * leaving the document unchanged. textnodes joins an element's own trimmed text nodes with
     * newlines.
     */
    private fun extract(es: List<Element>, what: String): List<String> {
        return when (what.lowercase(Locale.ROOT)) {
            "all" -> es.map { it.outerHtml() }
            "html" -> es.map { it.clone().apply { select("script, style").remove() }.html() }
            "text" -> es.map { it.text() }
            "owntext" -> es.map { it.ownText() }
            "textnodes" -> es.map { it.childNodes().filterIsInstance<TextNode>().joinToString("\n") { n -> n.text().trim() } }
            else -> es.map { it.attr(what) }   // 任意属性名
        }.filter { it.isNotEmpty() }
    }

    private fun xpath(rule: String, from: Any?, wantList: Boolean, elements: Boolean): Any? {
        val e = element(from) ?: return null
        // A trailing /@attr or /text() is removed before selectXpath, and the value is then read
        // from the jsoup elements. "//a/@href" selects "//a" and reads href. Selection errors
        // yield an empty list.
        val attrTail = Regex("/@([\\w:-]+)$").find(rule)
        val textTail = rule.endsWith("/text()")
        val core = when {
            attrTail != null -> rule.substring(0, attrTail.range.first)
            textTail -> rule.removeSuffix("/text()")
            else -> rule
        }
        val nodes = runCatching { e.selectXpath(core).toList() }.getOrDefault(emptyList())
        if (elements) return nodes
        val texts = when {
            attrTail != null -> nodes.map { it.attr(attrTail.groupValues[1]) }
            // text() maps to ownText. With no tail, each node's outer HTML is returned.
            textTail -> nodes.map { it.ownText() }
            else -> nodes.map { it.outerHtml() }
        }
        val filtered = texts.filter { it.isNotEmpty() }
        return if (wantList) filtered else filtered.joinToString("\n")
    }

    /**
     * Jsoup 链式写法：前面各段逐级选节点，最后一段是取值方式（text/html/all/ownText/textNodes/其他属性）。
     * 要节点时所有段都用于选节点。
     */
    private fun shorthand(rule: String, from: Any?, wantList: Boolean, elements: Boolean): Any? {
        val root = element(from) ?: return null
        val parts = rule.split('@').filter { it.isNotBlank() }
        var nodes = listOf(root)
        val selChain = if (elements) parts else parts.dropLast(1)
        for (seg in selChain) nodes = nodes.flatMap { step(it, seg.trim()) }
        if (elements) return nodes
        val tail = parts.lastOrNull()?.trim() ?: "text"
        val texts = extract(nodes, tail)
        return if (wantList) texts else texts.joinToString("\n")
    }

    /** 单段 shorthand，可带索引列表或区间后缀。 */
    private fun step(parent: Element, segment: String): List<Element> {
        var s = segment
        var indexes: List<Int>? = null
        var isExclude = false
        var range: Triple<Int?, Int?, Int>? = null
        val m = Regex("\\[(!?)([^\\[\\]]*)\\]$").find(segment)
        if (m != null) {
            isExclude = m.groupValues[1] == "!"
            val mode = m.groupValues[2]
            if (mode.contains(':')) {
                val seg = mode.split(':')
                // [0:4:2] on six candidates picks 0,2,4. A missing end means the last index. A
                // start above the end walks backwards, so [3:0] picks 3,2,1,0.
                range = Triple(
                    seg[0].trim().toIntOrNull(),
                    seg.getOrNull(1)?.trim()?.toIntOrNull(),
                    // 步长取绝对值，0 当 1：方向由起止决定
                    (seg.getOrNull(2)?.trim()?.toIntOrNull() ?: 1).absoluteValue.coerceAtLeast(1)
                )
            } else {
                indexes = mode.split(',').mapNotNull { it.trim().toIntOrNull() }
            }
            s = segment.substring(0, m.range.first)
        }
        // 另一种索引后缀写法，按排除处理
        if (indexes == null && range == null) {
            val excludeTail = Regex("!(-?\\d+(?::-?\\d+)*)$").find(s)
            if (excludeTail != null) {
                // Here colons separate a list of indexes, not a range: "li!0:3" drops candidates 0
                // and 3.
                indexes = excludeTail.groupValues[1].split(':').mapNotNull { it.toIntOrNull() }
                s = s.substring(0, excludeTail.range.first)
                isExclude = true
            }
        }
        val segments = s.split('.')

        // 末段为数字时作为索引
        var sel = segments.drop(1).joinToString(".")
        // "tag.div.1" becomes selector "div" with index 1, and s loses its ".1" so other prefixes
        // select without the number.
        if (indexes == null && range == null && segments.size > 2) {
            val tail = segments.last().toIntOrNull()
            if (tail != null) {
                indexes = listOf(tail)
                sel = segments.subList(1, segments.size - 1).joinToString(".")
                s = s.substringBeforeLast('.')
            }
        } else if (indexes == null && range == null && segments.size == 2 && segments[0] == "children") {
            // "children.0" → 取直接子节点第 0 个
            val tail = segments[1].toIntOrNull()
            if (tail != null) {
                indexes = listOf(tail)
                sel = ""
            }
        } else if (indexes == null && range == null && segments.size == 2 && !setOf("class", "id", "tag", "text").contains(segments[0])) {
            val tail = segments[1].toIntOrNull()
            if (tail != null) {
                indexes = listOf(tail)
                s = segments[0]
            }
        }

        // getElementsByTag would include the parent itself, so it is filtered out. A class value
        // with spaces needs every listed class. Unknown prefixes pass the whole s to select, so
        // "div.item" works as a CSS selector.
        val candidate: List<Element> = when (segments[0]) {
            "id" -> listOfNotNull(parent.getElementById(sel))
            "tag" -> parent.getElementsByTag(sel).toList().filterNot { it === parent }
            "text" -> parent.getElementsContainingOwnText(sel).toList()
            "class" -> {
                val cs = sel.split(' ').filter { it.isNotBlank() }
                if (cs.size <= 1) parent.getElementsByClass(sel.trim()).toList()
                else parent.getElementsByClass(cs.first()).filter { el ->
                    cs.all { el.hasClass(it) }
                }
            }
            "children" -> parent.children().toList()
            else -> {
                // 其他写法按 Jsoup 选择器处理
                runCatching { parent.select(s).toList() }.getOrDefault(emptyList())
            }
        }

        return when {
            range != null -> {
                // Start is clamped to [0,size] and end to [-1,size-1]. Picked positions outside
                // the list are then dropped by getOrNull.
                val start = resolveIndex(candidate, range.first ?: 0).coerceIn(0, candidate.size)
                val end = resolveIndex(candidate, range.second ?: (candidate.size - 1)).coerceIn(-1, candidate.size - 1)
                val picked = (if (start <= end) start..end step range.third else start downTo end step range.third).toList()
                if (isExclude) candidate.filterIndexed { idx, _ -> idx !in picked }
                else picked.mapNotNull { candidate.getOrNull(it) }
            }
            indexes != null -> {
                // 负索引从末尾数
                val picked = indexes.map { resolveIndex(candidate, it) }
                // Exclusion keeps every candidate whose index was not picked, and out-of-range
                // indexes have no effect.
                if (isExclude) candidate.filterIndexed { idx, _ -> idx !in picked }
                else picked.mapNotNull { candidate.getOrNull(it) }
            }
            else -> candidate
        }
    }

    /**
     * -1 maps to the last index. Results are not clamped here, so callers drop or clamp
     * out-of-range values.
     */
    private fun resolveIndex(list: List<Element>, i: Int): Int = if (i < 0) list.size + i else i

    /** 替换串原样交给 Regex。 */
    private fun javaReplacement(repl: String): String = repl
}
