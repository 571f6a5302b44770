/*
 * Loads the body XML of a DOCX or HWPX archive, splits it into paragraphs made of text, symbol and
 * object units, and writes edited paragraph text back by splicing only the affected XML ranges.
 * open builds the editor and calls load, which stores each body part's XML and runs scan to fill
 * the paragraph list. paragraphs exposes that list by index, and apply takes index-to-text
 * changes. apply diffs each changed paragraph and turns the difference into (start, end,
 * replacement) triples through edits, insertPoint and wrapRun. It then folds each part's triples
 * from the highest offset down and saves the result into the archive.
 */
package app.docviewer.edit.text

import app.docviewer.edit.EditException
import app.docviewer.edit.zip.ZipParts

/**
 * DOCX/HWPX 본문 XML을 단락 단위로 목록화하고, 변경된 단락만 XML에서 직접 교체하는 편집기.
 *
 * 단락 하나는 순서대로 단위(`Seg`)의 열로 표현된다.
 *   - 0 (텍스트) : 열린 `<t>…</t>` 사이의 본문 조각. 단락 텍스트는 이 조각들과
 *                  기호 단위의 문자를 순서대로 이어붙인 것이다.
 *   - 1 (기호)   : `<w:tab/>` `<w:br/>` 같은 기호 태그. 단락 텍스트에서는 대응 문자로
 *                  나타나며, 바뀐 범위에 걸리면 태그가 지워진다.
 *   - 2 (개체)   : 그림·표·수식 같은 개체. 단락 텍스트에 나타나지 않으며, 바뀐 범위에
 *                  걸리면 개체 전체가 지워진다. 끝을 찾지 못한 개체는 지우기를 거절한다.
 *
 * XML 교체는 파트별로 모아 위치 역순으로 적용해, 먼저 적용한 교체가 뒤에 오는 교체의
 * 위치를 깨뜨리지 않게 한다. HWPX는 변경된 단락의 줄 배치 정보(linesegarray)를 지운다.
 */
class XmlParaEditor private constructor(
    private val zip: ZipParts,
    private val kind: Kind,
) {
    /**
     * Chooses the body part names, the tag names scan recognises and the markup that xmlFor and
     * wrapRun produce.
     */
    enum class Kind { DOCX, HWPX }

    /**
     * Maps a part name to its XML as read at load time, in the order load visited the parts; every
     * Para and Seg offset indexes into these strings.
     */
    private val parts = LinkedHashMap<String, String>()
    /**
     * All paragraphs of all parts in the order they were closed; the list index is the paragraph
     * number used by paragraphs and apply.
     */
    private val paras = ArrayList<Para>()
    /**
     * Holds a prefix with its colon, such as "w:", or empty. It is reassigned for each part before
     * scan reads it, and apply and the markup builders read whatever value it holds at that time.
     */
    private var namespacePrefix = ""
    private var textPrefix = ""

    /** 네임스페이스 URI 선언(`xmlns:접두사="URI"`)에서 접두사를 읽는다.
     *  선언을 찾지 못하면 [def]를 돌려준다. */
    private fun prefixFor(xml: String, ns: String, def: String): String {
        // For xmlns:w="…main" the captured group is "w", so the result is "w:". Only the first
        // matching declaration in the text counts.
        Regex("xmlns:([\\w.-]+)=\"" + Regex.escape(ns) + "\"").find(xml)?.let {
            return it.groupValues[1] + ":"
        }
        return def
    }

    /**
     * start..end spans the paragraph from its opening tag to just past its closing tag, or just
     * the self-closing tag. where is "표" when the paragraph lies inside a table, otherwise empty.
     */
    private class Para(
        val part: String,
        val start: Int,
        val end: Int,
        val units: List<Seg>,
        val where: String,
    ) {
        /**
         * Object units contribute "", so offsets into this text skip objects, and diff positions
         * are counted in these joined characters.
         */
        val text: String get() = units.joinToString("") { it.text }
    }

    /**
     * kind is 0, 1 or 2 as in the class comment. For text, start/end and tStart/tEnd are the same
     * raw character range between tags. Symbols keep their own tag range with tStart -1. Objects
     * have start == end at the opening tag, and objEnd is the index past their closing tag, or -1
     * when matchEnd failed.
     */
    internal class Seg(
        val kind: Int,
        val text: String,
        val start: Int,
        val end: Int,
        val tStart: Int,
        val tEnd: Int,
        val objEnd: Int = -1,
    )

    /**
     * A paragraph still open during scan. The stack lets a paragraph nested inside another collect
     * units into its own entry, and objDepth above zero stops content inside an object from adding
     * units.
     */
    private class Open(
        val start: Int,
        val units: ArrayList<Seg> = ArrayList(),
        var objDepth: Int = 0, // 이 단락 안의 개체 중첩 깊이
    )

    /**
     * self is true when the character before '>' is '/', as in <w:br/>.
     */
    private class Tag(
        val start: Int,
        val end: Int,       // '>' 의 다음 인덱스
        val name: String,
        val close: Boolean,
        val self: Boolean,
    )

    /**
     * DOCX uses only word/document.xml. HWPX sections are sorted by their number, so section10.xml
     * comes after section2.xml rather than after section1.xml.
     */
    private fun load() {
        val sections = when (kind) {
            Kind.DOCX -> listOf("word/document.xml").filter { zip.has(it) }
            Kind.HWPX -> zip.names().filter { it.matches(Regex("Contents/section\\d+\\.xml", RegexOption.IGNORE_CASE)) }
                .sortedBy { Regex("""\d+""").find(it.substringAfterLast('/'))!!.value.toInt() }
        }
        if (sections.isEmpty()) throw EditException("본문을 찾을 수 없습니다.")
        sections.forEach { part ->
            val xml = zip.text(part)!!
            parts[part] = xml
            // 각 섹션의 네임스페이스 접두사를 본문의 선언에서 직접 확인
            namespacePrefix = if (kind == Kind.DOCX) {
                prefixFor(xml, DOCX_NAMESPACE, "")
            } else {
                prefixFor(xml, HWPX_PARAGRAPH_NAMESPACE, "")
            }
            scan(part, xml)
        }
    }

    /** XML 태그를 속성 따옴표를 존중하며 순차 추출한다. */
    private fun tags(xml: String): Sequence<Tag> = sequence {
        // Tags are yielded in document order with absolute offsets into xml.
        var i = 0
        while (true) {
            i = xml.indexOf('<', i)
            if (i < 0) break
            // 주석 <!-- -->, CDATA, PI 를 태그로 오인하지 않도록 건너뛴다.
            if (xml.startsWith("<!--", i)) { val e = xml.indexOf("-->", i); i = if (e < 0) xml.length else e + 3; continue }
            if (xml.startsWith("<![CDATA[", i)) { val e = xml.indexOf("]]>", i); i = if (e < 0) xml.length else e + 3; continue }
            // Processing instructions and other <! declarations are skipped through the next '>'.
            if (xml.startsWith("<?", i) || xml.startsWith("<!", i)) {
                i = xml.indexOf('>', i) + 1; continue
            }
            // 따옴표 안의 '>' 를 존중하며 태그 끝 찾기
            var e = i + 1; var quote: Char? = null
            // Tracks quotes so that a '>' inside an attribute such as title="a>b" does not end the
            // tag.
            while (e < xml.length) {
                val c = xml[e]
                if (quote != null) { if (c == quote) quote = null }
                else if (c == '"' || c == '\'') quote = c
                else if (c == '>') break
                e++
            }
            val close = xml[i + 1] == '/'
            val ns = if (close) i + 2 else i + 1
            var ne = ns
            // The name runs until whitespace, '/' or '>', so <w:t xml:space="preserve"> yields
            // "w:t" and </w:t> also yields "w:t".
            while (ne < e && !xml[ne].isWhitespace() && xml[ne] != '/' && xml[ne] != '>') ne++
            val name = xml.substring(ns, ne)
            yield(Tag(i, e + 1, name, close, xml[e - 1] == '/'))
            i = e + 1
        }
    }

    /**
     * &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<". Numeric references
     * accept decimal (&#65;) and hex (&#x41;) forms.
     */
    private fun decode(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace(Regex("&#(x?)([0-9A-Fa-f]+);")) {
                val cp = if (it.groupValues[1].isNotEmpty()) it.groupValues[2].toInt(16) else it.groupValues[2].toInt()
                String(Character.toChars(cp))
            }.replace("&amp;", "&")

    /** 끝 태그 매칭(동명 중첩 깊이 추적) */
    private fun matchEnd(xml: String, start: Int, name: String): Int {
        // Each opening tag of name raises depth and each closing tag lowers it. The first closing
        // tag that brings depth to 0 returns the index just past it. Starting at <w:drawing>
        // itself gives depth 1, and its own </w:drawing> then returns. Only closing tags written
        // exactly as </name> are counted, and -1 is returned when none is left.
        var depth = 0; var i = start
        while (true) {
            val o = nextOpen(xml, name, i)
            val c = xml.indexOf("</$name>", i)
            if (c < 0) return -1
            if (o in 0..<c) {
                depth++; i = xml.indexOf('>', o) + 1
                // 자폐 태그는 깊이에 넣지 않는다
                if (xml[xml.indexOf('>', o) - 1] == '/') depth--
            } else {
                depth--; i = c + name.length + 3
                if (depth <= 0) return i
            }
        }
    }

    private fun nextOpen(xml: String, name: String, from: Int): Int {
        // Accepts "<name" only when followed by a space, '>', '/' or other whitespace, so a search
        // for w:t does not stop at <w:tab or <w:tbl.
        var k = from
        while (true) {
            val o = xml.indexOf("<$name", k)
            if (o < 0) return -1
            val c = xml.getOrNull(o + name.length + 1) ?: return -1
            if (c == ' ' || c == '>' || c == '/' || c.isWhitespace()) return o
            k = o + 1
        }
    }

    /** 단락 단위 화이트리스트 순회 */
    private fun scan(part: String, xml: String) {
        val p = namespacePrefix
        val paraName = "${p}p"
        val textTag = "${p}t"
        // The character each symbol tag contributes to paragraph text; DOCX and HWPX use different
        // tag names.
        val symbolsByName: Map<String, String> = if (kind == Kind.DOCX) mapOf(
            "${p}tab" to "\t", "${p}br" to "\n", "${p}cr" to "\n", "${p}noBreakHyphen" to "-")
        else mapOf(
            "${p}tab" to "\t", "${p}lineBreak" to "\n",
            "${p}fwSpace" to " ", "${p}nbSpace" to " ", "${p}hyphen" to "-")
        // In DOCX, text inside deleted or field-instruction text tags is not part of the visible
        // paragraph text.
        val ignoredTextTags = if (kind == Kind.DOCX)
            setOf("${p}delText", "${p}instrText", "${p}delInstrText") else emptySet()
        // 개체 태그: 단락 텍스트에 나타나지 않는 단위
        val opaqueTags = if (kind == Kind.DOCX)
            setOf("${p}drawing", "${p}pict", "${p}object")
        else setOf("${p}pic", "${p}tbl", "${p}container", "${p}ole", "${p}equation",
            "${p}rect", "${p}ellipse", "${p}line")
        // inText is the raw-text start inside an open <t>, or -1. tableDepth only feeds the where
        // label. skipDepth counts open ignored text tags.
        val stack = ArrayList<Open>()
        var inText = -1
        var tableDepth = 0
        var skipDepth = 0

        for (tg in tags(xml)) {
            val top = stack.lastOrNull()
            // 열린 텍스트(<t>)의 평문 분할 — 본문이 태그에 의해 쪼개지는 위치마다
            // 별도의 텍스트 단위가 된다.
            if (inText >= 0 && top != null && top.objDepth == 0 && skipDepth == 0
                && tg.start > inText) {
                // Raw text between inText and this tag becomes one unit. "<w:t>a&amp;b</w:t>"
                // gives unit text "a&b", while tStart/tEnd keep the escaped raw range that edits
                // rewrites.
                val raw = xml.substring(inText, tg.start)
                if (raw.isNotEmpty()) top.units.add(Seg(0, decode(raw), inText, tg.start, inText, tg.start))
            }
            when {
                // Paragraphs are added when they close, so a paragraph nested inside another is
                // listed before the one containing it.
                tg.name == paraName && !tg.close && !tg.self -> stack.add(Open(tg.start))
                tg.name == paraName && tg.self ->
                    // <w:p/> 빈 단락
                    paras.add(Para(part, tg.start, tg.end, emptyList(), if (tableDepth > 0) "표" else ""))
                tg.name == paraName && tg.close -> {
                    // A closing paragraph tag with no open paragraph is ignored.
                    val o = stack.removeLastOrNull() ?: continue
                    paras.add(Para(part, o.start, tg.end, o.units, if (tableDepth > 0) "표" else ""))
                }
                tg.name == "${p}tbl" -> {
                    // 표 깊이 추적 — 내부 단락에 표시(범위 아님, 정보용)
                    if (tg.close) tableDepth-- else if (!tg.self) tableDepth++
                    // HWPX 표는 단락 안의 개체 자리로 본다.
                    if (kind == Kind.HWPX && top != null && !tg.close && !tg.self &&
                        top.objDepth == 0)
                        // objEnd comes from matchEnd starting at this tag, so a table nested
                        // inside the table still pairs with the right closing tag.
                        top.units.add(Seg(2, "", tg.start, tg.start, -1, -1,
                            matchEnd(xml, tg.start, tg.name)))
                }
                tg.name in ignoredTextTags -> {
                    // Opening ignored tags raise skipDepth and closing ones lower it. Text
                    // splitting above and symbol units below require it to be zero.
                    if (tg.close || tg.self) Unit else skipDepth++
                    if (tg.close) skipDepth--
                }
                tg.name == textTag -> {
                    when {
                        tg.close -> inText = -1
                        // A self-closing <t/> adds an empty text unit with tStart -1, so edits
                        // never rewrites inside it.
                        tg.self -> if (top != null && top.objDepth == 0) top.units.add(Seg(0, "", tg.start, tg.end, -1, -1))
                        else -> inText = tg.end
                    }
                }
                // Symbols are taken only from opening or self-closing tags outside objects and
                // ignored text.
                tg.name in symbolsByName &&
                    top?.objDepth == 0 && skipDepth == 0 && !tg.close ->
                    top!!.units.add(Seg(1, symbolsByName[tg.name]!!, tg.start, tg.end, -1, -1))
                // The outermost DOCX object adds one unit ending where matchEnd finds its close.
                // objDepth then rises, so text, symbols or paragraphs inside a text box add no
                // units to this paragraph.
                kind == Kind.DOCX && tg.name in opaqueTags && top != null -> {
                    if (tg.close || tg.self) {
                        // 자폐 개체는 건너뛰고, 닫는 태그에서 깊이를 줄인다
                        if (tg.close) top.objDepth--
                    } else {
                        if (top.objDepth == 0) top.units.add(Seg(2, "", tg.start, tg.start, -1, -1,
                            matchEnd(xml, tg.start, tg.name)))
                        top.objDepth++
                    }
                }
                // A self-closing HWPX object ends at its own tag; otherwise matchEnd supplies the
                // end.
                kind == Kind.HWPX && tg.name in opaqueTags && tg.name != "${p}tbl" &&
                    top != null && !tg.close && top.objDepth == 0 ->
                    top.units.add(Seg(2, "", tg.start, tg.start, -1, -1,
                        if (tg.self) tg.end else matchEnd(xml, tg.start, tg.name)))
            }
            // 열린 텍스트 안에서는 다음 조각이 이 태그 뒤에서 시작한다
            if (inText >= 0 && tg.name != textTag) inText = tg.end
        }
    }

    /**
     * Index, text and table label for each paragraph, in the same order apply uses for its keys.
     */
    fun paragraphs(): List<EditablePara> = paras.mapIndexed { i, p ->
        EditablePara(i, p.text, p.where)
    }

    /**
     * 변경된 단락에 대치를 적용하고 문서 전체 바이트를 돌려준다.
     * [changes]: 단락 번호 → 새 텍스트. 텍스트가 같은 단락은 건드리지 않는다.
     */
    fun apply(changes: Map<Int, String>): ByteArray {
        // Part name to replacement triples whose offsets refer to the XML stored in parts.
        val repl = HashMap<String, MutableList<Triple<Int, Int, String>>>()
        for ((idx, after) in changes) {
            // Unknown paragraph numbers and changes whose diff comes back null are skipped without
            // error.
            val p = paras.getOrNull(idx) ?: continue
            val before = p.text
            val d = diff(before, after) ?: continue
            checkObjects(before, d)
            val xml = parts[p.part]!!
            val edits = repl.getOrPut(p.part) { ArrayList() }
            edits += edits(p, xml, d)
            if (kind == Kind.HWPX) {
                val seg = xml.substring(p.start, p.end)
                // Matches a paired or self-closing linesegarray. The lazy match stops at the first
                // closing tag, and only the last match in the paragraph is considered.
                Regex("<${Regex.escape(namespacePrefix)}linesegarray\\b[\\s\\S]*?</${Regex.escape(namespacePrefix)}linesegarray>|<${Regex.escape(namespacePrefix)}linesegarray\\b[^>]*/>")
                    .findAll(seg).lastOrNull()
                    // 단락 자신의 것(닫는 태그 바로 앞)만: 표 안 단락의 것은 그 단락이 지운다.
                    ?.takeIf { seg.substring(it.range.last + 1).trim() == "</${namespacePrefix}p>" }?.let {
                        edits += Triple(p.start + it.range.first, p.start + it.range.last + 1, "")
                    }
            }
        }
        // 같은 파트 안에서 삭제 범위에 완전히 포함되는 다른 대치는 버린다.
        for ((part, edits) in repl) {
            // Deletions are non-empty ranges with an empty replacement.
            val deletes = edits.filter { it.third.isEmpty() && it.second - it.first > 0 }
            // A triple is dropped when it lies inside a deletion. With a delete of (10,50), the
            // triples (20,30) and (10,40) are dropped. An insertion (10,10) and an identical
            // (10,50) triple are kept, and distinct below collapses the duplicate.
            edits.removeAll { r -> deletes.any { d ->
                d !== r && r.second <= d.second && (r.first > d.first ||
                    (r.first == d.first && r.second > r.first && r.second < d.second)) } }
            val x = parts[part]!!
            // Sorting by start, then end, both descending keeps every earlier offset valid while
            // later text changes. For (5,8,"") and (5,5,"X"), the deletion runs first and X then
            // lands at 5.
            val xml = edits.distinct().sortedWith(compareByDescending<Triple<Int, Int, String>> { it.first }
                .thenByDescending { it.second }).fold(x) { cur, r ->
                cur.substring(0, r.first) + r.third + cur.substring(r.second)
            }
            // The new XML goes into the archive; the parts map keeps the text read at load time.
            zip.putText(part, xml)
        }
        return zip.toBytes()
    }

    /**
     * Escapes only &, < and >, which is enough for element content; quotes are left as they are.
     */
    private fun esc(text: String): String =
        buildString { text.forEach { when (it) { '&' -> append("&amp;"); '<' -> append("&lt;"); '>' -> append("&gt;"); else -> append(it) } } }

    private fun flushText(cur: StringBuilder, sb: StringBuilder) {
        if (cur.isNotEmpty()) {
            sb.append(esc(cur.toString()))
            cur.setLength(0)
        }
    }

    /**
     * Turns inserted plain text into markup: tabs and newlines become tab and break tags, and
     * other characters are escaped. In DOCX these tags cannot sit inside <t>, so the current <t>
     * is closed and reopened around them. With insideText, "a\tb" gives a</w:t><w:tab/><w:t
     * xml:space="preserve">b. Without it, the whole result is wrapped in t0…t1.
     */
    private fun xmlFor(ins: String, insideText: Boolean): String {
        val tabTag = if (kind == Kind.DOCX) "<${namespacePrefix}tab/>" else "<${namespacePrefix}tab width=\"4000\" leader=\"0\" type=\"1\"/>"
        val brTag = if (kind == Kind.DOCX) "<${namespacePrefix}br/>" else "<${namespacePrefix}lineBreak/>"
        val sb = StringBuilder()
        val t0 = if (kind == Kind.DOCX) "<${namespacePrefix}t xml:space=\"preserve\">" else "<${namespacePrefix}t width=\"100%\" height=\"100%\">"; val t1 = "</${namespacePrefix}t>"
        var cur = StringBuilder()
        for (c in ins) when (c) {
            '\t' -> { flushText(cur, sb); if (kind == Kind.DOCX) sb.append(t1).append(tabTag).append(t0) else sb.append(tabTag) }
            '\n' -> { flushText(cur, sb); if (kind == Kind.DOCX) sb.append(t1).append(brTag).append(t0) else sb.append(brTag) }
            else -> cur.append(c)
        }
        flushText(cur, sb); return if (insideText) sb.toString() else t0 + sb.toString() + t1
    }


    /** 단락 하나의 변경을 대치 목록으로 환산한다. */
    private fun edits(p: Para, xml: String, d: Diff): List<Triple<Int, Int, String>> {
        val out = ArrayList<Triple<Int, Int, String>>()
        var off = 0               // 지금까지 처리한 본문 오프셋
        // With nothing to insert, the insertion counts as already done.
        var inserted = d.insert.isEmpty()
        for (seg in p.units) {
            val s0 = off
            off += seg.text.length
            val s1 = off
            // The unit lies outside the replaced range [d.start, d.oldEnd) when it ends at or
            // before d.start or starts at or after d.oldEnd.
            if (d.oldEnd <= s0 || d.start >= s1) {
                // 교체 구간과 닿지 않더라도 삽입 위치가 경계에 걸린 단위에서
                // 한 번만 삽입한다.
                if (!inserted && seg.kind == 0 && seg.tStart >= 0 && s0 <= d.start && d.start <= s1
                    && d.oldEnd == d.start) {
                    // a is the insertion point inside the unit. Inserting "X" at offset 2 into
                    // unit "ab" starting at 0 gives a=2, so the raw text becomes "abX".
                    val a = d.start - s0
                    out.add(Triple(seg.tStart, seg.tEnd,
                        esc(seg.text.substring(0, a)) + xmlFor(d.insert, true) + esc(seg.text.substring(a))))
                    inserted = true
                }
                continue
            }
            when (seg.kind) {
                0 -> {
                    // For units "ab" (0..2) and "cd" (2..4) with start 2, oldEnd 3 and insert "X",
                    // the second unit gets a=0 and b=1. kept is then marker + "d", which is
                    // written as "X" followed by "d".
                    val a = maxOf(d.start, s0) - s0
                    val b = minOf(d.oldEnd, s1) - s0
                    val kept = seg.text.substring(0, a) +
                        (if (!inserted && d.start >= s0) { inserted = true; "\uFFFF" } else "") +
                        seg.text.substring(b)
                    // 남은 텍스트를 escape한 뒤 표식(XML에 올 수 없는 U+FFFF) 자리에 삽입분의 XML을 넣는다.
                    val escaped = esc(kept).replace(esc("\uFFFF"), xmlFor(d.insert, true))
                    out.add(Triple(seg.tStart, seg.tEnd, escaped))
                }
                // A symbol touched by the replaced range is deleted outright.
                1 -> out.add(Triple(seg.start, seg.end, ""))
                2 -> {
                    // An object whose closing tag was not found stops the whole apply with an
                    // exception.
                    if (seg.objEnd < 0) throw TextEditException("이 개체는 지울 수 없습니다.")
                    out.add(Triple(seg.start, seg.objEnd, ""))
                }
            }
        }
        if (!inserted) {             // 아직 넣지 못한 삽입분: 빈 단락이면 열어서 넣고, 아니면 삽입 위치를 찾는다
            val paraXml = xml.substring(p.start, p.end)
            // A self-closing empty paragraph is rewritten as an opening tag, a new run and a
            // closing tag.
            if (paraXml.endsWith("/>")) {
                out.add(Triple(p.start, p.end,
                    paraXml.removeSuffix("/>").trimEnd() + ">" + wrapRun(p, xml, xmlFor(d.insert, false)) + "</${namespacePrefix}p>"))
            } else {
                // Cleared before insertPoint, which sets it only when it fills a self-closing HWPX
                // run.
                pendingSelfRun = null
                val (pos, ins) = insertPoint(p, xml, d.start, d.insert)
                pendingSelfRun?.let { out.add(it) } ?: out.add(Triple(pos, pos, ins))
            }
        }
        // DOCX는 의미있는 앞뒤 공백을 보존하기 위해 xml:space="preserve"를 확인한다.
        // 기존 속성은 그대로 두고, 없을 때만 붙인다.
        if (kind == Kind.DOCX) {
            // Iterates over a copy because new triples are appended to out. An edit that starts
            // just after "<w:t>" or "<w:t …>" gets a second triple rewriting that opening tag. The
            // check for '>' or ' ' after the name excludes <w:tab> and <w:tbl>.
            for (e in out.toList()) {
                val tag = xml.lastIndexOf('<', e.first - 1)
                if (tag >= 0 && e.first > 0 && xml[e.first - 1] == '>' && xml.startsWith("<${namespacePrefix}t", tag) &&
                    (xml[tag + namespacePrefix.length + 2] == '>' || xml[tag + namespacePrefix.length + 2] == ' ')) {
                    val token = xml.substring(tag, e.first)
                    if (!token.contains("xml:space")) out.add(Triple(tag, e.first, token.removeSuffix(">") + " xml:space=\"preserve\">"))
                }
            }
        }
        return out
    }

    /**
     * Passes a replacement for a whole self-closing run from insertPoint back to edits; it is read
     * right after that call.
     */
    private var pendingSelfRun: Triple<Int,Int,String>? = null

    /**
     * Returns the start of the first unit at or past offset at. HWPX symbol units receive the text
     * without a <t> wrapper. Past every unit, the insertion goes before the last closing run in
     * HWPX, into the last self-closing run, or before the paragraph's closing tag wrapped in a
     * run. If the closing tag text is not found, it falls back to the paragraph start.
     */
    private fun insertPoint(p: Para, xml: String, at: Int, ins: String): Pair<Int,String> {
        var off = 0
        for (seg in p.units) {
            if (off >= at) return seg.start to (if (kind == Kind.HWPX && seg.kind == 1) xmlFor(ins, true) else xmlFor(ins, false))
            off += seg.text.length
        }
        val close = "</${namespacePrefix}p>"
        val paraXml = xml.substring(p.start, p.end)
        if (kind == Kind.HWPX) {
            val lastRun = paraXml.lastIndexOf("</${namespacePrefix}run>")
            val selfRun = Regex("<${Regex.escape(namespacePrefix)}run\\b[^>]*/>").findAll(paraXml).lastOrNull()
            if (lastRun >= 0) return p.start + lastRun to xmlFor(ins, false)
            if (selfRun != null) {
                val open = selfRun.value.removeSuffix("/>").trimEnd() + ">"; pendingSelfRun = Triple(p.start + selfRun.range.first, p.start + selfRun.range.last + 1, open + xmlFor(ins, false) + "</${namespacePrefix}run>")
                return p.start + selfRun.range.first to ""
            }
            return p.start + maxOf(0, paraXml.lastIndexOf(close)) to wrapRun(p, xml, xmlFor(ins, false))
        }
        // DOCX inserts just before the closing </p>, which is close.length characters before
        // p.end.
        return p.end - close.length to wrapRun(p, xml, xmlFor(ins, false))
    }

    /** 삽입할 텍스트 XML을 필요하면 런으로 감싼다. */
    private fun wrapRun(p: Para, xml: String, textXml: String): String {
        if (kind == Kind.DOCX) {
            // 단락 안 기존 런의 속성(rPr)을 빌려 새 런에 쓴다.
            val pXml = xml.substring(p.start, p.end)
            // Copies the rPr of the first run that has one directly after its opening tag; when no
            // such run exists, the new run has no properties.
            val rPrXml = Regex("<${Regex.escape(namespacePrefix)}r\\b[^>]*>\\s*(<${Regex.escape(namespacePrefix)}rPr>[\\s\\S]*?</${Regex.escape(namespacePrefix)}rPr>)[\\s\\S]*?</${Regex.escape(namespacePrefix)}r>").find(pXml)?.groupValues?.get(1).orEmpty()
            return "<${namespacePrefix}r>" + rPrXml + textXml + "</${namespacePrefix}r>"
        }
        // 단락에 이미 런이 있으면 그대로, 없으면 0번 글자 모양의 런으로 감싼다.
        val pXml = xml.substring(p.start, p.end)
        // Any run tag in the paragraph counts as existing, so the text is returned unwrapped.
        if (pXml.contains("<${namespacePrefix}run")) return textXml
        return "<${namespacePrefix}run charPrIDRef=\"0\">$textXml</${namespacePrefix}run>"
    }

    companion object {
        /**
         * Namespace URIs that prefixFor looks up to find the prefix each part actually declares.
         */
        private const val DOCX_NAMESPACE = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        private const val HWPX_PARAGRAPH_NAMESPACE = "http://www.hancom.co.kr/hwpml/2011/paragraph"

        /**
         * The archive is parsed and load runs before the editor is returned, so paragraphs is
         * usable at once. EditException is raised when no body part exists.
         */
        fun open(src: ByteArray, kind: Kind): XmlParaEditor {
            val e = XmlParaEditor(ZipParts.read(src), kind)
            e.load()
            return e
        }
    }
}
