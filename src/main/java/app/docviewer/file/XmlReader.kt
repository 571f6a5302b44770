/*
 * Pull-parses an XML string one event at a time: each next() call moves pos forward and overwrites
 * event, name, qname, text, depth and the attribute lists to describe what it just read. For a
 * self-closing tag, parseStart sets pendingEnd so the following call emits the matching END
 * without reading input. skip and readText run next() until the current element closes, and decode
 * resolves entity and character references in text and attribute values. Malformed input throws
 * DocError.
 */
package app.docviewer.file

import app.docviewer.api.DocError

/**
 * Minimal pure-Kotlin StAX-like reader (XXE-safe: no DOCTYPE/DTD is processed and no external
 * entity is resolved — entities are only the five built-in ones and numeric character references).
 */
class XmlReader(private val s: String, private val maxDepth: Int = 512) {

    enum class Ev { START, END, TEXT, EOF }

    var event: Ev = Ev.EOF
        private set
    var name: String = ""
        private set
    var qname: String = ""
        private set
    var text: String = ""
        private set
    var depth: Int = 0
        private set

    private val attrNames = ArrayList<String>(8)
    private val attrValues = ArrayList<String>(8)
    private var pos = 0
    /**
     * Set only by parseStart for "<a/>"; makes the next call emit END before any further input is
     * read.
     */
    private var pendingEnd = false
    /**
     * Qualified names of open elements: pushed in parseStart and popped on each END.
     */
    private val stack = ArrayList<String>()

    fun getAttributeCount(): Int = attrNames.size
    fun attrName(i: Int): String = attrNames[i]
    fun attrValue(i: Int): String = attrValues[i]
    /**
     * Matches the name with or without a prefix, so for "w:val" both attr("val") and attr("w:val")
     * succeed; the first match in document order wins.
     */
    fun attr(local: String): String? {
        for (i in attrNames.indices) {
            val n = attrNames[i]
            if (n == local || n.endsWith(":$local")) return attrValues[i]
        }
        return null
    }
    fun attrQ(q: String): String? {
        val i = attrNames.indexOf(q)
        return if (i >= 0) attrValues[i] else null
    }

    /**
     * Comments and processing instructions are skipped inside the loop. CDATA content is returned
     * as TEXT without entity decoding.
     */
    fun next(): Ev {
        if (pendingEnd) {
            pendingEnd = false
            event = Ev.END
            // name and qname are left as set by the START, so this END reports the same element
            // name.
            depth--; stack.removeAt(stack.size - 1)
            return event
        }
        while (true) {
            if (pos >= s.length) { event = Ev.EOF; return event }
            if (s[pos] == '<') {
                if (s.startsWith("<?", pos)) { pos = idx("?>", pos) + 2; continue }
                if (s.startsWith("<!--", pos)) { pos = idx("-->", pos) + 3; continue }
                if (s.startsWith("<![CDATA[", pos)) {
                    val e = idx("]]>", pos); text = s.substring(pos + 9, e); pos = e + 3
                    event = Ev.TEXT; return event
                }
                // Any remaining "<!" construct, such as a DOCTYPE, aborts parsing rather than
                // being skipped.
                if (s.startsWith("<!", pos)) throw DocError.Corrupted("xml_doctype_rejected")
                if (s.startsWith("</", pos)) {
                    val e = idx(">", pos); qname = s.substring(pos + 2, e).trim(); name = qname.substringAfter(':')
                    // Attributes are cleared, so attr() returns null while on an END event.
                    pos = e + 1; attrNames.clear(); attrValues.clear()
                    if (stack.isNotEmpty()) stack.removeAt(stack.size - 1); depth--
                    event = Ev.END; return event
                }
                parseStart(); return event
            } else {
                // Text runs to the next '<' or the end of input, and whitespace-only runs are
                // still returned as TEXT.
                val lt = s.indexOf('<', pos)
                val e = if (lt < 0) s.length else lt
                text = decode(s.substring(pos, e)); pos = e
                event = Ev.TEXT; return event
            }
        }
    }

    /**
     * Throws instead of returning -1, so callers can add the terminator length to the result
     * directly.
     */
    private fun idx(t: String, from: Int): Int {
        val i = s.indexOf(t, from)
        if (i < 0) throw DocError.Corrupted("xml_unterminated")
        return i
    }

    private fun parseStart() {
        var p = pos + 1
        val n0 = p
        while (p < s.length && !s[p].isWhitespace() && s[p] != '>' && s[p] != '/') p++
        qname = s.substring(n0, p); name = qname.substringAfter(':')
        attrNames.clear(); attrValues.clear()
        while (true) {
            while (p < s.length && s[p].isWhitespace()) p++
            if (p >= s.length) throw DocError.Corrupted("xml_unterminated")
            if (s[p] == '>') { p++; break }
            // "/>" ends the tag as empty; depth still rises below and falls on the pending END.
            if (s[p] == '/' && p + 1 < s.length && s[p + 1] == '>') { p += 2; pendingEnd = true; break }
            val a0 = p
            // An attribute with no '=' gets an empty value in the else branch.
            while (p < s.length && s[p] != '=' && !s[p].isWhitespace() && s[p] != '>') p++
            val an = s.substring(a0, p)
            while (p < s.length && s[p].isWhitespace()) p++
            if (p < s.length && s[p] == '=') {
                p++
                while (p < s.length && s[p].isWhitespace()) p++
                if (p >= s.length) throw DocError.Corrupted("xml_unterminated")
                val q = s[p]
                if (q != '"' && q != '\'') throw DocError.Corrupted("xml_attr")
                // The value ends at the next matching quote, so the other quote character may
                // appear inside it.
                val e = s.indexOf(q, p + 1)
                if (e < 0) throw DocError.Corrupted("xml_attr")
                attrNames.add(an); attrValues.add(decode(s.substring(p + 1, e))); p = e + 1
            } else { attrNames.add(an); attrValues.add("") }
        }
        pos = p; depth++; stack.add(qname)
        // Checked after the push: with maxDepth 512, the 513th nested START throws.
        if (depth > maxDepth) throw DocError.ResourceLimit("xml_too_deep")
        event = Ev.START
    }

    /**
     * From a START at depth d, stops at the END that drops depth below d. For "<a><b/></a>" at <a>
     * (depth 1), the END of b leaves depth 1 and is passed over; the END of a gives 0 and stops.
     */
    fun skip() {
        if (event != Ev.START) return
        val d = depth
        do {
            val e = next()
            if (e == Ev.EOF) return
        } while (e != Ev.END || depth >= d)
    }

    /**
     * Concatenates all nested TEXT, so "<p>a<b>c</b>d</p>" yields "acd"; the reader is left on the
     * element's END.
     */
    fun readText(): String {
        if (event != Ev.START) return ""
        val d = depth
        val sb = StringBuilder()
        while (true) {
            val e = next()
            if (e == Ev.EOF) break
            if (e == Ev.TEXT) sb.append(text)
            if (e == Ev.END && depth < d) break
        }
        return sb.toString()
    }

    companion object {
        private val ENT = mapOf("lt" to "<", "gt" to ">", "amp" to "&", "quot" to "\"", "apos" to "'")
        fun decode(raw: String): String {
            if (raw.indexOf('&') < 0) return raw
            val sb = StringBuilder(raw.length)
            var i = 0
            while (i < raw.length) {
                val c = raw[i]
                if (c == '&') {
                    val e = raw.indexOf(';', i)
                    // The ';' must lie within 12 characters of '&'; otherwise the '&' is copied
                    // literally.
                    if (e > i && e - i <= 12) {
                        val ent = raw.substring(i + 1, e)
                        // "&#60;" and "&#x3C;" both give "<". Code points outside the Unicode
                        // range stay undecoded.
                        val rep = ENT[ent] ?: if (ent.startsWith("#x") || ent.startsWith("#X")) {
                            ent.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                        } else if (ent.startsWith("#")) {
                            ent.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
                        } else null
                        // Unknown names such as "&nbsp;" get no replacement and are copied as
                        // written.
                        if (rep != null) { sb.append(rep); i = e + 1; continue }
                    }
                }
                sb.append(c); i++
            }
            return sb.toString()
        }
    }
}
