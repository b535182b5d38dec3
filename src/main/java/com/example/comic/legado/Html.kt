/*
 * Strips HTML down to trimmed, non-empty lines, and parses with jsoup only when the input contains
 * a tag or a comment.
 */
package com.example.comic.legado

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser
import org.jsoup.select.NodeVisitor

/** HTML 转纯文本。 */
object Html {
    /**
     * A tag must start with a letter after "<" or "</", so plain text such as "a < b" is not
     * treated as HTML.
     */
    private val tag = Regex("<(/?[a-zA-Z][^>]*|!--[\\s\\S]*?--)>")

    /** 块级元素和 <br> 换行，实体解码，每行去掉首尾空白并丢掉空行；纯文本保留原有的行。 */
    fun toText(html: String): String {
        val text = if (!tag.containsMatchIn(html)) Parser.unescapeEntities(html, false) else {
            val out = StringBuilder()
            Jsoup.parseBodyFragment(html).body().traverse(object : NodeVisitor {
                override fun head(node: Node, depth: Int) {
                    when {
                        node is TextNode -> out.append(node.text())
                        node is Element && (node.isBlock || node.nameIs("br")) -> out.append('\n')
                    }
                }

                override fun tail(node: Node, depth: Int) {
                    // Block elements add a newline on entry and on exit, so "<p>a</p><p>b</p>"
                    // yields "\na\n\nb\n", which the final line reduces to "a\nb".
                    if (node is Element && node.isBlock) out.append('\n')
                }
            })
            out.toString()
        }
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }
}
