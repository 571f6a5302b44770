/*
 * Turns the XML parts of a Word document (styles, numbering, body, headers, footers and notes)
 * into Section, Block and Inline values, while keeping the state that later parsing depends on.
 * The parse* methods must run in order: parseStyles and parseNumbering fill the style and list
 * tables, notes must be filled before parseDocument, and parseDocument then resolves each
 * paragraph against that state. Paragraphs and tables are read by nested loops over one shared
 * XmlReader: each reader method consumes exactly the element it was handed and returns with the
 * cursor after its close. readPPr does more than return properties: it also writes the
 * paragraph-scoped fields paraStyleId, paraRunProps and pendingSectPr, which paragraph and
 * parseDocument read back afterwards. Warnings are collected into a set, so each kind is reported
 * only once however often it occurs.
 */
package app.docviewer.word

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.DocWarning
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.Limits
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader
import app.docviewer.word.DocxEngine.Companion.onOff
import app.docviewer.word.DocxEngine.Companion.resolve
import app.docviewer.word.DocxEngine.Companion.twip
import app.docviewer.word.DocxEngine.Rels

/** 문서 전체에 걸친 파싱 상태(스타일/번호/카운터/각주/경고). */
internal class DocxContext(
    val zip: SafeZip,
    val cancel: CancelToken,
    val limits: Limits,
) {
    /**
     * Insertion-ordered set: a warning raised many times is stored once and keeps the position
     * where it first appeared.
     */
    val warnings = LinkedHashSet<DocWarning>()

    // 스타일
    val styles = HashMap<String, StyleDef>()
    /**
     * Document-wide paragraph defaults from pPrDefault; flushPara uses them as the last fallback
     * for paragraph properties.
     */
    var defP: ParaProps = ParaProps()
    /**
     * Run defaults: 10.5pt applies until parseStyles runs; an rPrDefault then replaces it, with
     * 10pt filling in when that default has no size.
     */
    var defR: RunProps = RunProps(size = 10.5f)
    /**
     * Style id marked default="1" among paragraph styles; paragraphs without their own pStyle
     * resolve against it.
     */
    var defaultParaStyle: String? = null

    // 번호
    val abstractNums = HashMap<String, MutableMap<Int, NumLevel>>()
    val nums = HashMap<String, String>()   // numId → abstractNumId
    // <w:num><w:lvlOverride ilvl><w:startOverride val>: numId → 레벨별 시작 번호 재정의
    val numOverrides = HashMap<String, MutableMap<Int, Int>>()
    val counters = HashMap<String, IntArray>() // numId → 레벨별 현재 카운트

    // 각주·미주
    val notes = HashMap<String, List<Block>>()
    /**
     * Notes referenced in the current section, as (visible mark, blocks); closeSection copies this
     * list into the Section and then clears it.
     */
    private val usedNotes = ArrayList<Pair<String, List<Block>>>()
    /**
     * Running note number shared by footnotes and endnotes across the whole document; it does not
     * restart per section, so marks go 1, 2, 3 even across section breaks.
     */
    private var noteNo = 0

    /**
     * Reads styles.xml in one forward pass; only style, pPrDefault and rPrDefault start elements
     * are acted on, and everything else is passed over.
     */
    fun parseStyles(t: String) {
        val x = XmlReader(t)
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "style" -> {
                    // A style without a styleId is not stored, but its children are still read as
                    // the outer loop continues.
                    val id = x.attr("styleId") ?: continue
                    val type = x.attr("type") ?: "paragraph"
                    // Only a paragraph-type style can become the default; a style with no type
                    // attribute counts as a paragraph style.
                    if (x.attr("default") == "1" && type == "paragraph") defaultParaStyle = id
                    var based: String? = null
                    var p = ParaProps(); var r = RunProps()
                    // The inner loop reads the children of this style until the style element
                    // closes.
                    val d = x.depth
                    while (x.next() != XmlReader.Ev.EOF &&
                        !(x.event == XmlReader.Ev.END && x.depth < d)) {
                        if (x.event == XmlReader.Ev.START) when (x.name) {
                            "basedOn" -> based = x.attr("val")
                            "pPr" -> p = readPPr(x)
                            "rPr" -> r = readRPr(x, "rPr")
                            // 표 스타일 예외(tblStylePr)·셀/행/표 속성은 무시
                            "tblStylePr", "tcPr", "trPr", "tblPr" -> x.skip()
                        }
                    }
                    // A later style with the same id replaces an earlier one in the map.
                    styles[id] = StyleDef(id, type, based, p, r)
                }
                "pPrDefault" -> defP = readPPrIn(x, "pPrDefault")
                "rPrDefault" -> defR = readRPr(x, "rPrDefault").over(RunProps(size = 10f))
            }
        }
    }

    /** basedOn 체인을 따라 문단/글자 속성을 해석한다. */
    private fun resolveStyle(id: String?, depth: Int = 0): Pair<ParaProps, RunProps> {
        // A null id or an unknown id both resolve to empty properties.
        val def = styles[id ?: return ParaProps() to RunProps()] ?: return ParaProps() to RunProps()
        // Past 20 levels of basedOn the style's own properties are returned as they are, so a
        // basedOn cycle (A based on B, B based on A) cannot recurse without end.
        if (depth > 20) return def.p to def.r
        // The parent is resolved first; the style's own values are then combined with the
        // parent's, with the style listed first, so a child can override what it inherits.
        val (bp, br) = resolveStyle(def.basedOn, depth + 1)
        return def.p.over(bp) to def.r.over(br)
    }

    /**
     * Single pass over numbering.xml, using local variables as a cursor: curAbs/lvl while inside
     * an abstractNum level, and curNum/overrideLvl while inside a num.
     */
    fun parseNumbering(t: String) {
        val x = XmlReader(t)
        // The level fields below are reset at each lvl start and stored as a NumLevel when that
        // lvl closes.
        var curAbs: String? = null
        var lvl = -1
        var fmt = "decimal"; var text = "%1."; var start = 1
        var left: Float? = null; var hanging: Float? = null
        var rp = RunProps()
        var curNum: String? = null   // <w:num w:numId>
        // Stays at its last value until the next lvlOverride; -1 means no override level has been
        // seen, so startOverride is ignored.
        var overrideLvl = -1         // <w:lvlOverride w:ilvl>
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event == XmlReader.Ev.START) when (x.name) {
                "abstractNum" -> { curAbs = x.attr("abstractNumId"); abstractNums.getOrPut(curAbs ?: "") { HashMap() } }
                "lvl" -> { lvl = x.attr("ilvl")?.toIntOrNull() ?: 0; fmt = "decimal"; text = ""; start = 1; left = null; hanging = null; rp = RunProps() }
                "numFmt" -> if (lvl >= 0) fmt = x.attr("val") ?: "decimal"
                "lvlText" -> if (lvl >= 0) text = x.attr("val") ?: ""
                "start" -> if (lvl >= 0 && curAbs != null) start = x.attr("val")?.toIntOrNull() ?: 1
                "ind" -> if (lvl >= 0) { left = twip(x.attr("left") ?: x.attr("start")); hanging = twip(x.attr("hanging")) }
                "rPr" -> if (lvl >= 0) rp = readRPr(x, "rPr")
                "abstractNumId" -> curNum?.let { nums[it] = x.attr("val") ?: "" }
                "num" -> curNum = x.attr("numId")
                "lvlOverride" -> overrideLvl = x.attr("ilvl")?.toIntOrNull() ?: -1
                "startOverride" -> if (curNum != null && overrideLvl >= 0)
                    // Records the restart value for this numId and level, falling back to 1 when
                    // val is missing or not a number.
                    numOverrides.getOrPut(curNum!!) { HashMap() }[overrideLvl] = x.attr("val")?.toIntOrNull() ?: 1
            }
            if (x.event == XmlReader.Ev.END) when (x.name) {
                "abstractNum" -> curAbs = null
                "lvl" -> if (curAbs != null && lvl >= 0) abstractNums[curAbs]!![lvl] = NumLevel(fmt, text, start, left, hanging, rp)
                "num" -> curNum = null
            }
        }
    }

    /** numId 문단의 번호 표식과 레벨 속성. 카운터를 진행시킨다. */
    private fun numberLabel(numId: String, ilvl: Int): Pair<String, NumLevel>? {
        // numId "0" means no numbering for the paragraph, so no label is made and no counter
        // moves.
        if (numId == "0") return null
        val abs = abstractNums[nums[numId] ?: return null] ?: return null
        val lv = abs[ilvl] ?: return null
        // 카운터: 처음 쓸 때 레벨별 (시작 번호 - 1)로 초기화한다.
        // <w:lvlOverride><w:startOverride>가 있으면 그 값이 시작 번호.
        val c = counters.getOrPut(numId) { IntArray(9) { level ->
            (numOverrides[numId]?.get(level) ?: abs[level]?.start ?: 1) - 1
        } }
        // Counters start at start-1; for start=1 the first paragraph at level 0 takes c[0] from 0
        // to 1, the second to 2.
        c[ilvl]++
        // 하위 레벨은 다시 시작
        for (k in ilvl + 1..8) c[k] = (numOverrides[numId]?.get(k) ?: abs[k]?.start ?: 1) - 1
        // Bullets use no counter value; an empty lvlText or a symbol-font private-use character
        // becomes "•", and any other text is used as it is.
        if (lv.fmt == "bullet") {
            val ch = lv.text.getOrNull(0)
            val sym = if (ch == null || ch in '\uF000'..'\uF0FF') "•" else lv.text
            return sym to lv
        }
        // Every %n from level 0 up to the current level is replaced. For example, with lvlText
        // "%1.%2." at level 1 after two level-0 items, c[0]=2 and c[1]=1, giving "2.1.".
        var s = lv.text
        for (k in 0..ilvl) {
            val f = abs[k]?.fmt ?: "decimal"
            // coerceAtLeast(start) covers a parent level that was never used: its counter is still
            // start-1, so a first item at level 1 shows "1.1" and not "0.1".
            s = s.replace("%${k + 1}", formatNumber(c[k].coerceAtLeast(abs[k]?.start ?: 1), f))
        }
        return s to lv
    }

    // ---- 속성 읽기 ----

    fun readRPr(x: XmlReader, end: String): RunProps {
        // Only properties present in this rPr are set; everything else stays null so later style
        // and default layers can fill it in.
        var r = RunProps()
        val d = x.depth
        // Reads until the element the reader was on when called (rPr or rPrDefault) closes.
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "b" -> r = r.copy(bold = onOff(x))
                "i" -> r = r.copy(italic = onOff(x))
                "u" -> r = r.copy(underline = x.attr("val") != "none")
                "sz" -> x.attr("val")?.toFloatOrNull()?.let { r = r.copy(size = it / 2f) }
                "color" -> parseHexColor(x.attr("val"))?.let { r = r.copy(color = it) }
                "rFonts" -> (x.attr("eastAsia") ?: x.attr("ascii") ?: x.attr("hAnsi"))?.let { r = r.copy(font = it) }
                "highlight" -> HIGHLIGHT[x.attr("val")]?.let { r = r.copy(highlight = it) }
                "vertAlign" -> when (x.attr("val")) {
                    "superscript" -> r = r.copy(superscript = true)
                    "subscript" -> r = r.copy(subscript = true)
                }
                // <w:shd w:fill>: 글자 음영은 하이라이트로 표시(흰색 제외)
                "shd" -> parseHexColor(x.attr("fill"))?.let { if (it != 0xFFFFFFFF.toInt()) r = r.copy(highlight = it) }
                "strike", "dstrike" -> r = r.copy(strike = onOff(x))
                "vanish" -> r = r.copy(hidden = onOff(x))
                "rPrChange" -> x.skip()
            }
        }
        return r
    }

    /**
     * Used for pPrDefault: finds the nested pPr and returns its properties, or empty ones if there
     * is none.
     */
    private fun readPPrIn(x: XmlReader, end: String): ParaProps {
        val d = x.depth
        var p = ParaProps()
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event == XmlReader.Ev.START && x.name == "pPr") p = readPPr(x)
        }
        return p
    }

    /**
     * Set by readPPr when a pPr contains sectPr; parseDocument consumes it after the paragraph and
     * resets it to null.
     */
    var pendingSectPr: SectInfo? = null
    /**
     * Paragraph properties from the enclosing table's style; table() saves and restores it so they
     * only apply within that table.
     */
    var tableStyleP: ParaProps = ParaProps()  // 표 스타일의 셀 안 문단 속성
    /**
     * The pStyle of the paragraph being read; paragraph() resets it to null first, and readPPr
     * sets it.
     */
    var paraStyleId: String? = null
    var paraRunProps = RunProps()  // pPr/rPr의 글꼴 속성(빈 문단·번호 표식 기준)

    /** pPr 읽기: 정렬·간격·줄간격·들여쓰기·번호. pStyle/rPr/sectPr는 문맥 상태에 기록한다. */
    fun readPPr(x: XmlReader): ParaProps {
        // Starts empty, so values not written in this pPr stay null and can be filled by style and
        // default layers.
        var p = ParaProps()
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "jc" -> p = p.copy(align = when (x.attr("val")) {
                    "center" -> Align.CENTER
                    "right", "end" -> Align.RIGHT
                    "both" -> Align.JUSTIFY
                    "distribute" -> Align.DISTRIBUTE
                    else -> Align.LEFT
                })
                // beforeAutospacing/afterAutospacing: 자동 간격은 14pt로 근사한다.
                "spacing" -> {
                    // Each attribute that is missing keeps its current value through ?: p.before /
                    // p.after / p.line.
                    p = p.copy(
                        before = if (x.attr("beforeAutospacing") == "1") 14f
                                 else twip(x.attr("before")) ?: p.before,
                        after = if (x.attr("afterAutospacing") == "1") 14f
                                 else twip(x.attr("after")) ?: p.after,
                        // lineRule exact/atLeast는 절대값(w:line=twip), 그 외는 배수(240=100%)
                        line = x.attr("line")?.toFloatOrNull()?.let { v ->
                            when (x.attr("lineRule")) {
                                "exact" -> LineSpacing(LineSpacing.Kind.FIXED, v / 20f)
                                "atLeast" -> LineSpacing(LineSpacing.Kind.AT_LEAST, v / 20f)
                                else -> LineSpacing(LineSpacing.Kind.PERCENT, v / 240f * 100f)
                            }
                        } ?: p.line)
                }
                "ind" -> {
                    // hanging wins over firstLine and is stored as a negative first-line offset,
                    // so the first line starts to the left of the body.
                    val h = twip(x.attr("hanging"))
                    p = p.copy(
                        left = twip(x.attr("left") ?: x.attr("start")) ?: p.left,
                        right = twip(x.attr("right") ?: x.attr("end")) ?: p.right,
                        first = if (h != null) -h else twip(x.attr("firstLine")) ?: p.first,
                    )
                }
                "keepNext" -> p = p.copy(keepNext = onOff(x))
                "pageBreakBefore" -> p = p.copy(pageBreakBefore = onOff(x))
                "pStyle" -> paraStyleId = x.attr("val")
                // 문단 기호 옆의 sectPr = 이 문단에서 섹션이 끝난다
                "sectPr" -> pendingSectPr = readSectPr(x)
                "numId" -> p = p.copy(numId = x.attr("val"))
                "ilvl" -> p = p.copy(ilvl = x.attr("val")?.toIntOrNull())
                // 문단 기호의 글꼴 속성
                "rPr" -> paraRunProps = readRPr(x, "rPr")
                "tabs", "pPrChange" -> x.skip()
            }
        }
        return p
    }

    /** 섹션의 페이지 설정과 머리글/바닥글 ID. */
    class SectInfo(
        val page: PageSetup,
        val headerId: String?, val footerId: String?,
        val firstHeaderId: String?, val titlePg: Boolean,
        // 홀수/짝수페이지가 다른 머리글·바닥글(설정의 evenAndOddHeaders 켜졌을 때 사용)
        val evenHeaderId: String? = null, val evenFooterId: String? = null,
        val firstFooterId: String? = null,
    )

    /**
     * Margins, page size and header/footer distances start at the defaults below and change only
     * when the attribute is present and twip can read it.
     */
    fun readSectPr(x: XmlReader): SectInfo {
        // 기본값: A4(595.3×841.9pt), 여백 72pt, 머리글/바닥글 거리 36pt
        var w = 595.3f; var h = 841.9f
        var t = 72f; var b = 72f; var l = 72f; var r = 72f
        var hd = 36f; var fd = 36f
        var cols = 1
        var hid: String? = null; var fid: String? = null
        var fhid: String? = null; var fFid: String? = null
        var evenHid: String? = null; var evenFid: String? = null
        var titlePg = false
        /**
         * Header/footer references of type "first" and "even" go to their own slots; "default" and
         * any other type fill the plain slot.
         */
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "pgSz" -> {
                    twip(x.attr("w"))?.let { w = it }
                    twip(x.attr("h"))?.let { h = it }
                }
                "pgMar" -> {
                    twip(x.attr("top"))?.let { t = kotlin.math.abs(it) }
                    twip(x.attr("bottom"))?.let { b = kotlin.math.abs(it) }
                    twip(x.attr("left") ?: x.attr("start"))?.let { l = it }
                    twip(x.attr("right") ?: x.attr("end"))?.let { r = it }
                    twip(x.attr("header"))?.let { hd = it }
                    twip(x.attr("footer"))?.let { fd = it }
                }
                "cols" -> cols = x.attr("num")?.toIntOrNull() ?: 1
                "headerReference" -> {
                    // The id is looked up with its r: prefix first, then without it.
                    val id = x.attrQ("r:id") ?: x.attr("id")
                    when (x.attr("type")) {
                        "first" -> fhid = id
                        "even" -> evenHid = id
                        else -> hid = id
                    }
                }
                "footerReference" -> {
                    val id = x.attrQ("r:id") ?: x.attr("id")
                    when (x.attr("type")) {
                        "first" -> fFid = id
                        "even" -> evenFid = id
                        else -> fid = id
                    }
                }
                "titlePg" -> titlePg = onOff(x)
            }
        }
        /**
         * Only the column count is passed on to PageSetup; more than one column adds a
         * partial-format warning.
         */
        if (cols > 1) warnings.add(DocWarning.PARTIAL_FORMAT)
        /**
         * The even-page footer and the first-page footer go in by name order, so evenFid comes
         * before fFid here.
         */
        return SectInfo(PageSetup(w, h, t, b, l, r, hd, fd, cols), hid, fid, fhid, titlePg, evenHid, evenFid, fFid)
    }

    /**
     * 문서 본문을 섹션(Section) 단위로 자른다.
     *
     * DOCX에서 페이지 설정은 "현재 모으는 블록을 닫는 sectPr"에 있다. 그래서 블록을 모으다가
     * (a) 문단 안의 pPr/sectPr(섹션 종료를 뜻함) 또는 (b) body 말미의 최종 sectPr를 만나면
     * 현재 블록들로 섹션 하나를 만들고, 다음 섹션을 위해 블록 버퍼를 비운다.
     */
    fun parseDocument(t: String, rels: Rels, base: String): List<Section> {
        // Sections are built in document order. Each section's blocks are whatever was collected
        // since the previous close, so closeSection must be the only place that resets blocks.
        val x = XmlReader(t)
        val sections = ArrayList<Section>()
        var blocks = ArrayList<Block>()

        // settings.xml: evenAndOddHeaders가 켜져 있으면 짝수페이지의 머리글/바닥글을 따로 본다.
        val evenOdd = Regex("""<w:evenAndOddHeaders(\s[^>]*)?/?>""")
            .find(zip.readText(base + "settings.xml") ?: "")
            ?.value?.let { !Regex("""w:val="(0|false|off)"""").containsMatchIn(it) } == true

        // 관계 ID의 머리글/바닥글 파트를 읽는다. ID나 대상이 없으면 null.
        fun load(id: String?): List<Block>? {
            // A null id or a relationship with no target returns null, and closeSection then
            // inherits the previous section's header or footer.
            if (id == null) return null
            return rels.target(id)?.let { part(resolve(base, it)) }
        }

        // 방금까지 모은 블록과 그 sectPr를 한 섹션으로 확정한다.
        fun closeSection(si: SectInfo?) {
            // With no sectPr, default page setup and no header or footer ids are used, so
            // everything comes from the previous section or stays empty.
            val s = si ?: SectInfo(PageSetup(), null, null, null, false)
            // The previous section is read before this one is added, so inheritance runs forward
            // along the document.
            val prev = sections.lastOrNull()
            // 헤더/푸터 희소 지정 병합: 이 섹션에 지정이 없으면(null) 직전 섹션의 것을 이어간다
            // (홀/짝을 각자 따로 물려받음).
            val header = load(s.headerId) ?: prev?.header ?: emptyList()
            val footer = load(s.footerId) ?: prev?.footer ?: emptyList()
            // evenOdd is true only when settings.xml has an evenAndOddHeaders element whose val is
            // not 0, false or off. A bare <w:evenAndOddHeaders/> counts as on; with it off, hEven
            // and fEven are null and not empty.
            val hEven = if (evenOdd) load(s.evenHeaderId) ?: prev?.headerEven ?: emptyList() else null
            val fEven = if (evenOdd) load(s.evenFooterId) ?: prev?.footerEven ?: emptyList() else null
            // First-page header and footer are only set when titlePg is on; otherwise they are
            // null, even if an earlier section had them.
            val hFirst = if (s.titlePg) load(s.firstHeaderId) ?: prev?.headerFirst ?: emptyList() else null
            val fFirst = if (s.titlePg) load(s.firstFooterId) ?: prev?.footerFirst ?: emptyList() else null
            // 이 섹션에서 쓰인 각주를 복사해 담고 비운다.
            sections.add(Section(s.page, blocks, header, footer,
                ArrayList(usedNotes), hEven, fEven, hFirst, fFirst))
            // Clearing here makes each section carry only the notes referenced since the previous
            // section closed.
            usedNotes.clear()
            // A new list is needed because the Section keeps a reference to the old one.
            blocks = ArrayList()
        }

        // Everything before the body start element is skipped; body content is read by the inner
        // loop.
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START || x.name != "body") continue
            val d = x.depth
            while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
                if (x.event != XmlReader.Ev.START) continue
                // Checked once per child start element, so cancelling stops the parse between body
                // elements.
                cancel.check()
                when (x.name) {
                    // 문단 안 <w:pPr><w:sectPr>는 pendingSectPr로 남는다 — 이 문단이 속한
                    // 섹션을 닫는 신호다. 다음 문단부터는 새 섹션에 속한다.
                    "p" -> {
                        // paragraph() may return several blocks (split parts, PageBreak, floating
                        // content), so all are added before the section is closed.
                        blocks.addAll(paragraph(x, rels, base))
                        // The paragraph that holds the sectPr still belongs to the section it
                        // closes, so it is added to blocks before closeSection runs.
                        pendingSectPr?.let { closeSection(it); pendingSectPr = null }
                    }
                    "tbl" -> blocks.add(table(x, rels, base))
                    // 본문 수준 콘텐츠 컨트롤(sdt)은 열기만 하고 안을 그대로 읽는다.
                    "sdt" -> {}
                    "sdtPr", "sdtEndPr" -> x.skip()
                    // final sectPr — 문서 끝 섹션을 닫는다.
                    "sectPr" -> closeSection(readSectPr(x))
                }
            }
        }
        // 마지막 섹션 닫기: final sectPr 뒤에 블록이 남았거나 섹션이 하나도 없는 경우.
        if (blocks.isNotEmpty() || sections.isEmpty()) closeSection(null)
        return sections
    }

    /** 머리글/바닥글 파트를 읽는다. 첫 <w:hdr>/<w:ftr>가 나올 때까지 건너뛴다. */
    private fun part(path: String): List<Block> {
        // A missing part gives an empty header or footer, not null, so the section does not
        // inherit the previous one.
        val t = zip.readText(path) ?: return emptyList()
        // A header or footer has its own relationships, so image ids inside it resolve against
        // this part's rels, not the document's.
        val rels = DocxEngine.rels(zip, path)
        // Directory of the part with a trailing slash: "word/header1.xml" gives "word/", and a
        // path without '/' gives "/".
        val base = path.substringBeforeLast('/', "") + "/"
        val x = XmlReader(t)
        // Moves the reader onto the first hdr or ftr start; if none exists the reader is at EOF
        // and container returns no blocks.
        while (x.next() != XmlReader.Ev.EOF &&
            !(x.event == XmlReader.Ev.START && (x.name == "hdr" || x.name == "ftr"))) {}
        return container(x, rels, base)
    }

    /**
     * Keys are "$tag:$id"; with tags "footnote" and "endnote" they match the keys paragraph()
     * builds for note references.
     */
    fun parseNotes(t: String, tag: String, rels: Rels, base: String): Map<String, List<Block>> {
        val out = HashMap<String, List<Block>>()
        val x = XmlReader(t)
        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START || x.name != tag) continue
            // A note without an id is skipped and its contents are passed over by the outer loop.
            val id = x.attr("id") ?: continue
            val type = x.attr("type")
            // The contents are read before the type check, so skipped separator notes are still
            // consumed.
            val bs = container(x, rels, base)
            // 구분선 등 특수 항목(separator/continuationSeparator)은 담지 않음
            if (type == null || type == "normal") out["$tag:$id"] = bs
        }
        return out
    }

    /** body/note/header 형태의 컨테이너를 읽는다(호출 후 x는 그 요소 직후). */
    private fun container(x: XmlReader, rels: Rels, base: String): List<Block> {
        // Only p and tbl become blocks; other children are walked through, so paragraphs and
        // tables nested inside them are still found.
        val blocks = ArrayList<Block>()
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "p" -> blocks.addAll(paragraph(x, rels, base))
                "tbl" -> blocks.add(table(x, rels, base))
                "sdtPr", "sdtEndPr" -> x.skip()   // 콘텐츠 컨트롤 속성의 글자를 본문으로 오인하지 않도록
            }
        }
        return blocks
    }

    /**
     * Returns the paragraph as one or more Paragraph blocks (one per page-break split, each
     * followed by PageBreak), then any floating images and text boxes collected in trailing.
     */
    private fun paragraph(x: XmlReader, rels: Rels, base: String): List<Block> {
        val d = x.depth
        // Resets the paragraph-scoped fields that readPPr writes, so values from the previous
        // paragraph cannot leak in.
        paraStyleId = null
        paraRunProps = RunProps()
        var pp = ParaProps()
        val blocks = ArrayList<Block>()
        var out = ArrayList<Inline>()
        // Floating content from drawing/vml goes here and is placed after the paragraph blocks.
        val trailing = ArrayList<Block>()
        // 필드 상태: fldChar begin → instrText들 → separate(결과 시작) → 결과 텍스트 → end
        var fieldInstr: StringBuilder? = null
        // Field state: inside a field before separate, fieldInstr is non-null and inFieldResult is
        // false, and text in that range is not drawn.
        var inFieldResult = false
        var fieldIsPage = false
        // Cached on the first use, after pPr has normally been read (pPr comes first in a
        // paragraph), so later runs reuse the same resolved style.
        var pStyleResolved: Pair<ParaProps, RunProps>? = null

        // Character style, chain from most to least specific: run properties, then the paragraph
        // style's run properties, then document defaults.
        fun styleFor(rp: RunProps): CharStyle =
            rp.over((pStyleResolved ?: resolveStyle(paraStyleId ?: defaultParaStyle).also { pStyleResolved = it }).second)
                .over(defR).toStyle()

        // Closes the inline content gathered so far into a Paragraph block; called at each page
        // break and once at the end of the paragraph.
        fun flushPara(forceBreak: Boolean) {
            val sp = (pStyleResolved ?: resolveStyle(paraStyleId ?: defaultParaStyle).also { pStyleResolved = it }).first
            // Paragraph property layers, most specific first: direct pPr, paragraph style, table
            // style, document defaults.
            var eff = pp.over(sp).over(tableStyleP).over(defP)
            val numId = eff.numId
            val inl = ArrayList<Inline>()
            // 번호 표식은 이 문단에서 처음 만드는 Paragraph에만 붙인다(페이지 나눔으로 나뉜 뒷부분 제외).
            if (numId != null && blocks.none { it is Block.Paragraph }) {
                // A missing numbering definition or level returns null and the paragraph is drawn
                // without a label.
                numberLabel(numId, eff.ilvl ?: 0)?.let { (label, lv) ->
                    if (label.isNotEmpty()) {
                        inl.add(Inline.Text(label, lv.rp.over(paraRunProps).over(pStyleResolved?.second ?: RunProps()).over(defR).toStyle()))
                        inl.add(Inline.Tab)
                    }
                    // 문단에 직접 들여쓰기가 없으면 번호 레벨의 들여쓰기를 쓴다.
                    if (pp.left == null) {
                        // Level indents replace the paragraph's left and first only when the pPr
                        // had no direct left indent; hanging becomes a negative first-line offset.
                        eff = eff.copy(left = lv.left ?: eff.left, first = lv.hanging?.let { -it } ?: eff.first)
                    }
                }
            }
            // The label and tab come before the run content.
            inl.addAll(out)
            // 빈 문단도 문단 기호의 글꼴로 한 줄 높이를 갖도록 빈 글자를 넣는다.
            if (inl.isEmpty()) inl.add(Inline.Text("", paraRunProps.over(pStyleResolved?.second ?: RunProps()).over(defR).toStyle()))
            blocks.add(Block.Paragraph(inl, eff.toStyle()))
            // The PageBreak follows the part of the paragraph written before the break, and the
            // next part starts a new Paragraph.
            if (forceBreak) blocks.add(Block.PageBreak)
            // A new list is needed because the old one now belongs to the Paragraph block.
            out = ArrayList()
        }

        // Children are handled in document order; run-level elements such as hyperlink, ins or sdt
        // are only entered, so the runs inside them are read by this same loop.
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "pPr" -> pp = readPPr(x)
                "r" -> {
                    // Each run gets fresh properties and its own rStyle; nothing carries over from
                    // the previous run.
                    val rd = x.depth
                    var rp = RunProps()
                    // 이 run의 문자 스타일(rStyle) — 문단 스타일보다 우선한다.
                    var rStyle: String? = null
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < rd)) {
                        if (x.event != XmlReader.Ev.START) continue
                        when (x.name) {
                            "rPr" -> rp = readRPrCapture(x) { rStyle = it }
                            "drawing" -> drawing(x, rels, base, out, trailing)
                            "pict" -> vml(x, rels, base, out, trailing)
                            "object" -> { out.add(Inline.Placeholder("개체", 60f, 30f)); warnings.add(DocWarning.UNSUPPORTED_OBJECTS); x.skip() }
                            // 페이지 나눔은 문단을 끊고 PageBreak 블록을 넣는다.
                            "br", "cr" -> if (x.attr("type") == "page") flushPara(true) else out.add(Inline.LineBreak)
                            "tab" -> out.add(Inline.Tab)
                            "noBreakHyphen" -> out.add(Inline.Text("-", styleFor(rp)))
                            // 필드 문자: begin..instrText..separate..결과..end
                            "fldChar" -> when (x.attr("fldCharType")) {
                                "begin" -> { fieldInstr = StringBuilder(); inFieldResult = false; fieldIsPage = false }
                                "separate" -> {
                                    inFieldResult = true
                                    // The instruction is taken from the instrText collected since
                                    // begin; for example " PAGE \* MERGEFORMAT " becomes "PAGE \*
                                    // MERGEFORMAT" and is treated as a page number.
                                    val n = fieldInstr.toString().trim().uppercase()
                                    // PAGEREF is a cross-reference whose stored result is read as text.
                                    fieldIsPage = (n.startsWith("PAGE") && !n.startsWith("PAGEREF")) || n.startsWith("NUMPAGES")
                                    // 페이지 번호 필드는 저장된 결과 대신 플레이스홀더로 그린다.
                                    when {
                                        n.startsWith("PAGE") && !n.startsWith("PAGEREF") -> out.add(Inline.Field(FieldKind.PAGE_NUMBER, styleFor(rp)))
                                        n.startsWith("NUMPAGES") -> out.add(Inline.Field(FieldKind.TOTAL_PAGES, styleFor(rp)))
                                    }
                                }
                                "end" -> {
                                    // 결과 없이(separate 없이) 끝난 필드
                                    if (!inFieldResult) {
                                        // A field with begin and end but no separate still gets a
                                        // page or total-pages placeholder.
                                        val n = fieldInstr?.toString()?.trim()?.uppercase() ?: ""
                                        when {
                                            n.startsWith("PAGE") && !n.startsWith("PAGEREF") -> out.add(Inline.Field(FieldKind.PAGE_NUMBER, styleFor(rp)))
                                            n.startsWith("NUMPAGES") -> out.add(Inline.Field(FieldKind.TOTAL_PAGES, styleFor(rp)))
                                        }
                                    }
                                    // Clearing here ends the field, so text after end is drawn
                                    // again.
                                    fieldInstr = null; inFieldResult = false; fieldIsPage = false
                                }
                            }
                            "instrText" -> fieldInstr?.append(x.readText())
                            "delText", "Fallback" -> x.skip()
                            "t" -> {
                                // readText consumes the t element.
                                val text = x.readText()
                                // 숨김 글자와 필드 명령은 그리지 않음. 페이지 번호 필드의 결과는 건너뜀(플레이스홀더 사용).
                                if (rp.hidden != true && (fieldInstr == null || inFieldResult) &&
                                    !(inFieldResult && fieldIsPage))
                                    out.add(Inline.Text(text, styleFor(rp.over(rStyle?.let { resolveStyle(it).second } ?: RunProps()))))
                            }
                            "footnoteReference", "endnoteReference" -> {
                                // The key is built the same way as in parseNotes, e.g. "footnote:"
                                // plus id "2" gives "footnote:2".
                                val key = (if (x.name == "footnoteReference") "footnote:" else "endnote:") + x.attr("id")
                                // The mark is taken even when the note is not found, so numbering
                                // stays in step with the references in the text.
                                val mark = (++noteNo).toString()
                                out.add(Inline.NoteRef(mark, styleFor(rp)))
                                // Only notes that are found are attached to the current section.
                                notes[key]?.let { usedNotes.add(mark to it); warnings.add(DocWarning.FOOTNOTES_AT_END) }
                            }
                            "sym" -> {
                                // 기호 글꼴의 PUA(F000-F0FF) 글자는 •로 대체
                                val code = x.attr("char")?.toIntOrNull(16)
                                // char is read as hex: "0041" gives "A", a private-use code such
                                // as one in F000-F0FF gives "•", and an unreadable value gives
                                // "?".
                                val s1 = when {
                                    code == null -> "?"
                                    code in 0xF000..0xF0FF -> "•"
                                    else -> code.toChar().toString()
                                }
                                out.add(Inline.Text(s1, styleFor(rp)))
                            }
                        }
                    }
                }
                "hyperlink" -> {}   // 하이퍼링크 안의 run은 그대로 읽는다
                "ins" -> {}   // 변경 추적 삽입은 그대로 표시(수락된 것으로 간주)
                "del", "moveFrom" -> { x.skip(); warnings.add(DocWarning.PARTIAL_FORMAT) }
                // 수식: 한 줄짜리 형태로 글자 나열(분수·근호 구조는 미지원)
                "oMath", "oMathPara" -> {
                    val t = x.readText()
                    out.add(Inline.Text(t, styleFor(RunProps(italic = true))))
                    warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
                }
                "Choice" -> {}      // AlternateContent의 Choice 분기는 안쪽을 그대로 읽음
                "Fallback" -> x.skip()  // Choice가 있으면 Fallback은 중복이므로 건너뜀
                "AlternateContent" -> {}
                // 구조화된 문서 태그 등은 열기만 하고 안을 그대로 읽는다
                "sdt", "sdtContent", "smartTag", "customXml", "moveTo" -> {}
                // 콘텐츠 컨트롤 속성의 글자를 본문으로 오인하지 않도록 통째로 건너뜀
                "sdtPr", "sdtEndPr" -> x.skip()
                "commentRangeStart", "commentRangeEnd", "bookmarkStart", "bookmarkEnd", "proofErr" -> x.skip()
                "fldSimple" -> {
                    // A missing instr becomes "" and falls through to the default, so the field's
                    // inner runs are read as normal text.
                    val instr = x.attr("instr").orEmpty().trim().uppercase()
                    // 그 밖의 필드는 저장된 결과 run을 그대로 읽는다
                    when {
                        // The stored result is skipped so only the placeholder shows; PAGEREF is
                        // excluded and keeps its text.
                        instr.startsWith("PAGE") && !instr.startsWith("PAGEREF") -> { out.add(Inline.Field(FieldKind.PAGE_NUMBER, styleFor(RunProps()))); x.skip() }
                        instr.startsWith("NUMPAGES") -> { out.add(Inline.Field(FieldKind.TOTAL_PAGES, styleFor(RunProps()))); x.skip() }
                    }
                }
            }
        }
        // Always makes a final Paragraph, even for an empty paragraph or after a trailing page
        // break.
        flushPara(false)
        // Floating images and text boxes from drawing and vml are placed after the paragraph
        // itself.
        blocks.addAll(trailing)
        return blocks
    }

    /** readRPr와 같되 rStyle 값을 [onStyle]로 알린다. */
    private fun readRPrCapture(x: XmlReader, onStyle: (String) -> Unit): RunProps {
        // Same property handling as readRPr, plus rStyle, which is passed to the callback and not
        // stored in the result.
        var r = RunProps()
        val d = x.depth
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "rStyle" -> x.attr("val")?.let { onStyle(it) }
                "b" -> r = r.copy(bold = onOff(x))
                "i" -> r = r.copy(italic = onOff(x))
                "u" -> r = r.copy(underline = x.attr("val") != "none")
                "sz" -> x.attr("val")?.toFloatOrNull()?.let { r = r.copy(size = it / 2f) }
                "color" -> parseHexColor(x.attr("val"))?.let { r = r.copy(color = it) }
                "rFonts" -> (x.attr("eastAsia") ?: x.attr("ascii") ?: x.attr("hAnsi"))?.let { r = r.copy(font = it) }
                "highlight" -> HIGHLIGHT[x.attr("val")]?.let { r = r.copy(highlight = it) }
                "vertAlign" -> when (x.attr("val")) {
                    "superscript" -> r = r.copy(superscript = true)
                    "subscript" -> r = r.copy(subscript = true)
                }
                "shd" -> parseHexColor(x.attr("fill"))?.let { if (it != 0xFFFFFFFF.toInt()) r = r.copy(highlight = it) }
                "strike", "dstrike" -> r = r.copy(strike = onOff(x))
                "vanish" -> r = r.copy(hidden = onOff(x))
                "rPrChange" -> x.skip()
            }
        }
        return r
    }

    /** EMU → pt. 값이 없거나 숫자가 아니면 0. */
    private fun emu(s: String?): Float = s?.toFloatOrNull()?.let { it / 12700f } ?: 0f

    /** DrawingML 그림/차트/도형/글상자. 떠 있는 그림과 글상자는 문단 뒤 블록으로 보낸다. */
    private fun drawing(x: XmlReader, rels: Rels, base: String, inl: MutableList<Inline>, after: MutableList<Block>) {
        // Collects size, image relationship, anchor, chart and text box from the whole drawing
        // subtree, then chooses one way to show it.
        val d = x.depth
        var cx = 0f
        var cy = 0f
        var embed: String? = null
        var anchored = false
        var chart = false
        var txbx: List<Block>? = null
        // extent is in EMU, 12700 per point: cx=914400 gives 72pt.
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "anchor" -> anchored = true
                "extent" -> { cx = emu(x.attr("cx")); cy = emu(x.attr("cy")) }
                "blip" -> embed = x.attrQ("r:embed") ?: x.attr("embed")
                "chart" -> chart = true
                "txbxContent" -> txbx = container(x, rels, base)
            }
        }
        // An image id that has no relationship target counts as no image.
        val target = embed?.let { rels.target(it)?.let { t -> resolve(base, t) } }
        when {
            // Choice order: text box first, then floating image, inline image, chart, and finally
            // a generic shape placeholder.
            txbx != null -> {
                after.add(Block.Notice("[글상자]"))
                after.addAll(txbx)
                warnings.add(DocWarning.PARTIAL_FORMAT)
            }
            // An anchored (floating) image becomes a centred block after the paragraph and is not
            // placed inline.
            target != null && anchored -> {
                after.add(Block.Image(target, cx, cy, Align.CENTER))
                warnings.add(DocWarning.PARTIAL_FORMAT)
            }
            target != null -> inl.add(Inline.Image(target, cx, cy))
            chart -> {
                // Charts are not drawn; the placeholder is at least 60×30pt, even when extent was
                // missing or 0.
                inl.add(Inline.Placeholder("차트", cx.coerceAtLeast(60f), cy.coerceAtLeast(30f)))
                warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
            }
            else -> {
                inl.add(Inline.Placeholder("도형", cx.coerceAtLeast(20f), cy.coerceAtLeast(12f)))
                warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
            }
        }
    }

    /** VML 그림(<w:pict>). 크기는 style의 width/height(pt)에서 읽는다. */
    private fun vml(x: XmlReader, rels: Rels, base: String, inl: MutableList<Inline>, after: MutableList<Block>) {
        val d = x.depth
        var id: String? = null
        // 100×100pt is used unless a rect/shape style gives width or height in pt; values in other
        // units are not matched.
        var w = 100f
        var h = 100f
        var txbx: List<Block>? = null
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "imagedata" -> id = x.attrQ("r:id") ?: x.attr("id")
                "rect", "shape" -> x.attr("style")?.let { st ->
                    Regex("width:([0-9.]+)pt").find(st)?.let { w = it.groupValues[1].toFloat() }
                    // A later rect or shape overrides the size found earlier in the same pict.
                    Regex("height:([0-9.]+)pt").find(st)?.let { h = it.groupValues[1].toFloat() }
                }
                "txbxContent" -> txbx = container(x, rels, base)
            }
        }
        // The image wins over a text box; a pict with neither adds nothing and raises no warning.
        val target = id?.let { rels.target(it)?.let { t -> resolve(base, t) } }
        if (target != null) {
            inl.add(Inline.Image(target, w, h))
        } else if (txbx != null) {
            after.add(Block.Notice("[글상자]"))
            after.addAll(txbx)
            warnings.add(DocWarning.PARTIAL_FORMAT)
        }
    }

    /** 표를 읽는다. 표 스타일의 문단 속성은 이 표 안에서만 적용되도록 되돌린다. */
    private fun table(x: XmlReader, rels: Rels, base: String): Block.Table {
        // The outer value is saved so a nested table's style cannot change the cells that follow
        // it in the outer table.
        val saved = tableStyleP
        try {
            return tableInner(x, rels, base)
        } finally {
            // finally restores the value even if reading throws, for example when the cancel check
            // fires inside the table.
            tableStyleP = saved
        }
    }

    private fun tableInner(x: XmlReader, rels: Rels, base: String): Block.Table {
        val d = x.depth
        // Column widths from gridCol in document order.
        val grid = ArrayList<Float>()
        val rows = ArrayList<ArrayList<TableCell>>()
        // Kept in parallel with rows, one height per row; 0 when the row has no trHeight.
        val rowHeights = ArrayList<Float>()
        var tblBorders = true
        var ind = 0f
        var align = Align.LEFT
        // 세로 병합 시작 칸: 열 → (행 인덱스, 칸 인덱스)
        val vOrigin = HashMap<Int, Pair<Int, Int>>()
        // tblPr normally comes before the rows, so the tblBorders and tableStyleP it sets apply to
        // the cells read after it.
        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < d)) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "tr" -> {
                    val rd = x.depth
                    val cells = ArrayList<TableCell>()
                    var col = 0
                    var height = 0f
                    // Index this row will have once added; stored in vOrigin for cells that start
                    // a vertical merge.
                    val ri = rows.size
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < rd)) {
                        if (x.event != XmlReader.Ev.START) continue
                        val name = x.name
                        // Row properties are read in place: trHeight sets the row height and
                        // gridBefore shifts the starting column, e.g. gridBefore 2 makes the first
                        // cell start at column 2.
                        if (name == "trPr") {
                            val dd = x.depth
                            while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < dd)) {
                                if (x.event == XmlReader.Ev.START && x.name == "trHeight") {
                                    height = twip(x.attr("val")) ?: 0f
                                }
                                if (x.event == XmlReader.Ev.START && x.name == "gridBefore") {
                                    col += x.attr("val")?.toIntOrNull() ?: 0
                                }
                            }
                            // Continues to the next child of the row once trPr has closed.
                            continue
                        }
                        if (name == "tc") {
                            val cd = x.depth
                            var span = 1
                            var vm: String? = null
                            var fill = 0
                            var va = VAlign.TOP
                            // Each side starts as a thin border when the table has borders and as
                            // none otherwise; tcBorders then overrides single sides.
                            var bT: Border? = if (tblBorders) Border.THIN else null
                            var bB = bT
                            var bL = bT
                            var bR = bT
                            val cellBlocks = ArrayList<Block>()
                            while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < cd)) {
                                if (x.event != XmlReader.Ev.START) continue
                                when (x.name) {
                                    "p" -> cellBlocks.addAll(paragraph(x, rels, base))
                                    "tbl" -> cellBlocks.add(table(x, rels, base))
                                    "tcPr" -> {
                                        val pd = x.depth
                                        while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < pd)) {
                                            if (x.event != XmlReader.Ev.START) continue
                                            when (x.name) {
                                                "tcBorders" -> {
                                                    val bd = x.depth
                                                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < bd)) {
                                                        if (x.event != XmlReader.Ev.START) continue
                                                        val v = x.attr("val")
                                                        val br = if (v != null && v != "nil" && v != "none")
                                                            // sz is divided by 8 and clamped to 0.25–6pt: a
                                                            // missing sz gives 4/8 = 0.5pt, and sz=96 gives 12,
                                                            // clamped to 6.
                                                            Border(((x.attr("sz")?.toFloatOrNull() ?: 4f) / 8f).coerceIn(0.25f, 6f),
                                                                parseHexColor(x.attr("color")) ?: 0xFF000000.toInt())
                                                        else null
                                                        when (x.name) {
                                                            "top" -> bT = br
                                                            "bottom" -> bB = br
                                                            "left", "start" -> bL = br
                                                            "right", "end" -> bR = br
                                                        }
                                                    }
                                                }
                                                "vAlign" -> va = when (x.attr("val")) {
                                                    "center" -> VAlign.CENTER
                                                    "bottom" -> VAlign.BOTTOM
                                                    else -> VAlign.TOP
                                                }
                                                "vMerge" -> vm = x.attr("val") ?: "continue"
                                                "shd" -> fill = parseHexColor(x.attr("fill"))?.takeIf { it != -1 } ?: 0
                                                "gridSpan" -> span = x.attr("val")?.toIntOrNull() ?: 1
                                            }
                                        }
                                    }
                                }
                            }
                            // A continuation cell adds no cell of its own; it grows the rowSpan of
                            // the cell that started the merge in the same column, e.g. restart
                            // plus two continue rows gives rowSpan 3.
                            if (vm == "continue" && vOrigin[col] != null) {
                                val (r0, i0) = vOrigin[col]!!
                                val o = rows[r0][i0]
                                rows[r0][i0] = o.copy(rowSpan = o.rowSpan + 1)
                            } else {
                                // A restart records where this cell will sit; any other cell
                                // clears the column, so a later continue there becomes an ordinary
                                // cell.
                                if (vm == "restart") vOrigin[col] = ri to cells.size else vOrigin.remove(col)
                                cells.add(TableCell(cellBlocks, col, span, 1, fill, bT, bB, bL, bR, 3f, va))
                            }
                            // The column advances by the span even for merged continuation cells,
                            // so later cells keep their grid positions.
                            col += span
                        }
                    }
                    // Rows are kept even when empty, so row indices stay aligned with rowHeights
                    // and vOrigin.
                    rows.add(cells)
                    rowHeights.add(height)
                }
                "tblPr" -> {
                    val dd = x.depth
                    while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < dd)) {
                        if (x.event != XmlReader.Ev.START) continue
                        when (x.name) {
                            "tblBorders" -> {
                                // The table keeps borders if any side in tblBorders has a val
                                // other than nil or none.
                                var any = false
                                val bd = x.depth
                                while (x.next() != XmlReader.Ev.EOF && !(x.event == XmlReader.Ev.END && x.depth < bd)) {
                                    if (x.event == XmlReader.Ev.START && x.attr("val") != null &&
                                        x.attr("val") != "nil" && x.attr("val") != "none") any = true
                                }
                                // Replaces the default of true; with false, cells read after this
                                // point start with no borders.
                                tblBorders = any
                            }
                            "tblInd" -> ind = twip(x.attr("w")) ?: 0f
                            "jc" -> align = when (x.attr("val")) {
                                "center" -> Align.CENTER
                                "right", "end" -> Align.RIGHT
                                else -> Align.LEFT
                            }
                            "tblStyle" -> tableStyleP = resolveStyle(x.attr("val")).first
                        }
                    }
                }
                "gridCol" -> grid.add(twip(x.attr("w")) ?: 0f)
            }
        }
        // Pairs each row with its height by index; grid, indent and alignment come from tblGrid
        // and tblPr.
        return Block.Table(rows.mapIndexed { i, c -> TableRow(c, rowHeights[i]) }, grid, ind, align)
    }
}
