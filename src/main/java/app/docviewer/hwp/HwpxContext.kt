/*
 * Turns the XML parts of an HWPX document into the viewer's block model. parseHeader reads the
 * style tables, and parseSection is then called once per section text to return a Section.
 * parseHeader fills the charPr, paraPr, heading and borderFill maps by their id attribute, and
 * section parsing looks those maps up through the IDRef attributes on paragraphs, runs and cells,
 * so the header must be parsed first. paragraphs, subList, paragraph, table, picture, shape and
 * readSecPr share one XmlReader, and each stops at the END event whose depth falls below the depth
 * it started at. parseSection resets the per-section header, footer, footnote and page-hide state,
 * while the page setup, note numbering and warnings carry over from call to call.
 */
package app.docviewer.hwp

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.DocWarning
import app.docviewer.api.FieldKind
import app.docviewer.api.HfChange
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.file.XmlReader
import app.docviewer.file.XmlReader.Ev

class HwpxContext(val cancel: CancelToken) {
    /**
     * A linked set records each warning only once, in the order it was first raised, across the
     * header and every section.
     */
    val warnings = LinkedHashSet<DocWarning>()
    var distribution = false
    private val charPr = HashMap<String, CharStyle>()
    private val paraPr = HashMap<String, ParaStyle>()
    /**
     * Only readSecPr replaces this. A section without a secPr keeps the previous section's page
     * setup, or the PageSetup defaults if no section has set one yet.
     */
    private var page = PageSetup()
    /**
     * Resolves a binaryItemIDRef to a path. The default returns null, so every picture becomes a
     * placeholder until the caller supplies a resolver before parsing sections.
     */
    var imagePath: (String) -> String? = { null }

    /**
     * Only a leading '#' followed by at least six hex digits is accepted, and alpha is forced to
     * opaque. For example, "#FF0000" gives 0xFFFF0000, while "none", null, "red" or "#FFF" give
     * null.
     */
    private fun color(s: String?): Int? {
        if (s == null || s.equals("none", true)) return null
        if (!s.startsWith("#") || s.length < 7) return null
        val v = s.substring(1, 7).toLongOrNull(16) ?: return null
        return (v or 0xFF000000L).toInt()
    }

    /**
     * Divides the attribute by 100, so "1000" becomes 10f; a missing or non-numeric value gives
     * null, which lets callers fall back with ?:.
     */
    private fun hu(s: String?): Float? = s?.toFloatOrNull()?.let { it / 100f }

    /**
     * Scans the whole header once and fills the style maps. Elements that have no id are skipped
     * with continue, so nothing can refer to them later.
     */
    fun parseHeader(t: String) {
        val x = XmlReader(t)
        while (x.next() != Ev.EOF) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "distributeDoc" -> distribution = true
                "charPr" -> {
                    val id = x.attr("id") ?: continue
                    // height is in hundredths of a point. A missing height gives 1000, which is 10
                    // pt.
                    val h = x.attr("height")?.toFloatOrNull() ?: 1000f
                    // A missing textColor becomes opaque black. A missing or pure white shadeColor
                    // becomes 0, which stands for no background.
                    var st = CharStyle(sizePt = h / 100f,
                        color = color(x.attr("textColor")) ?: 0xFF000000.toInt(),
                        background = color(x.attr("shadeColor")).let { if (it == null || it == 0xFFFFFFFF.toInt()) 0 else it })
                    val d = x.depth
                    // Reads the children of this charPr only; the loop ends at the END event whose
                    // depth drops below the element's own depth, and the other style loops use the
                    // same bound.
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        if (x.event != Ev.START) continue
                        when (x.name) {
                            "bold" -> st = st.copy(bold = true)
                            "italic" -> st = st.copy(italic = true)
                            "underline" -> if ((x.attr("type") ?: "NONE") != "NONE") st = st.copy(underline = true)
                            "strikeout" -> if ((x.attr("shape") ?: "NONE") != "NONE" && x.attr("shape") != "3D") st = st.copy(strike = true)
                            "ratio" -> x.attr("hangul")?.toIntOrNull()?.let { st = st.copy(widthPercent = it) }
                            "spacing" -> x.attr("hangul")?.toIntOrNull()?.let { st = st.copy(spacingPercent = it) }
                            "supscript" -> st = st.copy(superscript = true)
                            "subscript" -> st = st.copy(subscript = true)
                        }
                    }
                    charPr[id] = st
                }
                "paraPr" -> {
                    val id = x.attr("id") ?: continue
                    // Paragraphs default to 160 percent of the font size when the element carries
                    // no lineSpacing of its own.
                    var st = ParaStyle(lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f))
                    // Settings nested inside a case element are alternatives. Only the settings
                    // outside any case are applied, and the END of a case turns this flag back
                    // off.
                    var inCase = false
                    val d = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        if (x.event == Ev.END && x.name == "case") inCase = false
                        if (x.event != Ev.START) continue
                        when (x.name) {
                            "case" -> inCase = true
                            "align" -> st = st.copy(align = when (x.attr("horizontal")) {
                                "CENTER" -> Align.CENTER
                                "LEFT" -> Align.LEFT
                                "RIGHT" -> Align.RIGHT
                                "DISTRIBUTE", "DISTRIBUTE_SPACE" -> Align.DISTRIBUTE
                                else -> Align.JUSTIFY
                            })
                            "lineSpacing" -> if (!inCase) {
                                val v = x.attr("value")?.toFloatOrNull() ?: 160f
                                // FIXED and AT_LEAST are stored as points, BETWEEN_LINES as extra
                                // spacing over 100 percent, and anything else as a percentage. For
                                // example, BETWEEN_LINES with value 500 gives PERCENT_OF_FONT 105,
                                // and FIXED with 1800 gives 18.
                                st = st.copy(lineSpacing = when (x.attr("type")) {
                                    "FIXED" -> LineSpacing(LineSpacing.Kind.FIXED, v / 100f)
                                    "AT_LEAST" -> LineSpacing(LineSpacing.Kind.AT_LEAST, v / 100f)
                                    "BETWEEN_LINES" -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 100f + v / 100f)
                                    else -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, v)
                                })
                            }
                            "left" -> if (!inCase) st = st.copy(indentLeft = hu(x.attr("value")) ?: 0f)
                            "right" -> if (!inCase) st = st.copy(indentRight = hu(x.attr("value")) ?: 0f)
                            "intent" -> if (!inCase) st = st.copy(firstLine = hu(x.attr("value")) ?: 0f)
                            "prev" -> if (!inCase) st = st.copy(spaceBefore = hu(x.attr("value")) ?: 0f)
                            "next" -> if (!inCase) st = st.copy(spaceAfter = hu(x.attr("value")) ?: 0f)
                            "heading" -> {
                                // Records the paragraph's list kind against this paraPr id.
                                // paragraph reads it to add a bullet, or a warning for numbered
                                // and outline kinds.
                                heading[id] = x.attr("type") ?: "NONE"
                            }
                        }
                    }
                    paraPr[id] = st
                }
                "docOption", "trackChangeConfig" -> {}
                "borderFill" -> {
                    val id = x.attr("id") ?: continue
                    var top: Border? = null; var bottom: Border? = null
                    var left: Border? = null; var right: Border? = null
                    // 0 means no cell fill; a winBrush of pure white is left as 0 as well.
                    var fill = 0
                    val d = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
                        if (x.event != Ev.START) continue
                        // A side whose type is missing or NONE gives no border; otherwise its
                        // width is converted by mmToPt and its colour defaults to opaque black.
                        fun side(): Border? {
                            val t = x.attr("type") ?: "NONE"
                            if (t == "NONE") return null
                            return Border(mmToPt(x.attr("width")), color(x.attr("color")) ?: 0xFF000000.toInt())
                        }
                        when (x.name) {
                            "leftBorder" -> left = side()
                            "rightBorder" -> right = side()
                            "topBorder" -> top = side()
                            "bottomBorder" -> bottom = side()
                            "winBrush" -> color(x.attr("faceColor"))?.let { if (it != 0xFFFFFFFF.toInt()) fill = it }
                        }
                    }
                    // Stored by id so that table cells can pick up borders and fill through
                    // borderFillIDRef.
                    borderFills[id] = HwpBorderFill(left, right, top, bottom, fill)
                }
            }
        }
    }

    private val heading = HashMap<String, String>()
    private val borderFills = HashMap<String, HwpBorderFill>()

    /**
     * Takes the number before the first space, so "0.12 mm" gives 0.12 × 72 / 25.4 ≈ 0.34 pt. The
     * result is clamped to 0.2–6 pt, and an unreadable width gives 0.4 pt.
     */
    private fun mmToPt(s: String?): Float {
        val mm = s?.substringBefore(' ')?.toFloatOrNull() ?: return 0.4f
        return (mm * 72f / 25.4f).coerceIn(0.2f, 6f)
    }

    /**
     * Collects each note's mark and blocks for the current section only. noteNo is not reset in
     * parseSection, so marks keep counting up across sections parsed by the same context.
     */
    private val footnotes = ArrayList<Pair<String, List<Block>>>()
    private var noteNo = 0

    /**
     * Clears every per-section field first, because paragraph and readSecPr write into them while
     * the section is walked.
     */
    fun parseSection(t: String): Section {
        headerBlocks = emptyList(); footerBlocks = emptyList()
        footnotes.clear()
        headerOdd = null; headerEven = null; footerOdd = null; footerEven = null
        hideFirstMask = 0; pendingHide = 0; pageHides.clear()
        listDepth = 0; topParaNo = -1; pendingHf.clear()
        hfChanges.clear()
        val x = XmlReader(t)
        val out = ArrayList<Block>()
        while (x.next() != Ev.EOF) {
            // Only the first sec element is read; the loop breaks once its paragraphs have been
            // collected.
            if (x.event == Ev.START && x.name == "sec") {
                out += paragraphs(x)
                break
            }
        }

        // Odd and even variants are split only if any one of them was declared. Then a missing
        // even one falls back to the BOTH blocks. For example, with just an ODD header, odd pages
        // get it, and even pages get the BOTH header and footer. An empty first-page list from
        // hideFirstMask hides the header or footer on the first page.
        val split = headerOdd != null || headerEven != null || footerOdd != null || footerEven != null
        return Section(page, out, headerOdd ?: headerBlocks, footerOdd ?: footerBlocks, ArrayList(footnotes),
            headerEven = if (split) (headerEven ?: headerBlocks) else null,
            footerEven = if (split) (footerEven ?: footerBlocks) else null,
            headerFirst = if (hideFirstMask and 1 != 0) emptyList() else null,
            footerFirst = if (hideFirstMask and 2 != 0) emptyList() else null,
            pageHides = ArrayList(pageHides),
            hfChanges = ArrayList(hfChanges))
    }

    private var hideFirstMask = 0   // bit0=머리말감춤, bit1=꼬리말감춤
    private var pendingHide = 0     // <hp:pageHiding> 발견 → 이 문단이 끝나면 pageHides 에 넣는다
    /**
     * Each pair holds the index of a top-level paragraph's first block and the pageHiding mask
     * found in that paragraph.
     */
    private val pageHides = ArrayList<Pair<Int, Int>>()
    private var listDepth = 0           // subList 재귀 깊이 — 1 이 본문 최상위 문단
    private var topParaNo = -1          // 본문 최상위 문단 번호
    private val pendingHf = ArrayList<HfChange>()   // 이 문단에서 나온 머리/꼬리말 (at 는 문단 시작)
    private val hfChanges = ArrayList<HfChange>()   // 문단 엮인 뒤 확정

    /**
     * Moves forward to the first subList inside the current element and returns its paragraphs. It
     * returns an empty list if the element ends first or the input runs out.
     */
    private fun subList(x: XmlReader): List<Block> {
        val d = x.depth
        while (x.next() != Ev.EOF) {
            if (x.event == Ev.END && x.depth < d) return emptyList()
            if (x.event == Ev.START && x.name == "subList") return paragraphs(x)
        }
        return emptyList()
    }

    private var headerBlocks = emptyList<Block>()
    private var footerBlocks = emptyList<Block>()
    private var headerOdd: List<Block>? = null
    private var headerEven: List<Block>? = null
    private var footerOdd: List<Block>? = null
    private var footerEven: List<Block>? = null

    /**
     * Collects blocks for every p under the current element. listDepth goes up for each nested
     * subList, which lets the body's top level be told apart from cells, notes, shapes and
     * headers.
     */
    private fun paragraphs(x: XmlReader): List<Block> {
        val out = ArrayList<Block>()
        val d = x.depth
        listDepth++
        try {
            while (x.next() != Ev.EOF) {
                if (x.event == Ev.END && x.depth < d) return out
                if (x.event == Ev.START && x.name == "p") {
                    val at = out.size   // 이 문단이 배치되는 블록 첫 인덱스
                    // topParaNo is -1 before the first body paragraph, so the first one is
                    // numbered 0.
                    if (listDepth == 1) topParaNo++
                    out += paragraph(x)
                    // 본문 최상위 문단에서만
                    if (listDepth == 1 && pendingHide != 0) { pageHides.add(at to pendingHide); pendingHide = 0 }
                    // Header/footer changes found inside the paragraph take the block index where
                    // it starts, so they apply from that point of the body.
                    if (listDepth == 1 && pendingHf.isNotEmpty()) { for (h in pendingHf) hfChanges.add(h.copy(blockIndex = at)); pendingHf.clear() }
                }
            }
        } finally {
            // Decrements in finally, so the depth stays balanced when an exception escapes partway
            // through.
            listDepth--
        }
        return out
    }

    /**
     * Builds the blocks for one p element. These are an optional page break, text paragraphs split
     * around tables, and then the floating pictures and text boxes gathered in afterFrame.
     */
    private fun paragraph(x: XmlReader): List<Block> {
        // Called once per paragraph, so cancellation is noticed between paragraphs.
        cancel.check()
        // An unknown or missing paraPrIDRef falls back to the same 160 percent default used in
        // parseHeader.
        val style = paraPr[x.attr("paraPrIDRef")] ?: ParaStyle(lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f))
        val kind = heading[x.attr("paraPrIDRef")]
        val pageBreak = x.attr("pageBreak") == "1"
        // A column break is not laid out; it only raises a warning.
        if (x.attr("columnBreak") == "1") warnings.add(DocWarning.PARTIAL_FORMAT)
        val out = ArrayList<Block>()
        if (pageBreak) out.add(Block.PageBreak)
        val inl = ArrayList<Inline>()
        val afterFrame = ArrayList<Block>()   // 문단 뒤에 붙일 블록(글상자, 떠 있는 그림)
        // Text before the first run with a known charPrIDRef uses 10 pt. A run whose reference is
        // unknown keeps the previous run's style.
        var cs = CharStyle(10f)
        val d = x.depth

        when (kind) {
            "BULLET" -> inl.add(Inline.Text("\u2022 ", cs))
            "NUMBER" -> warnings.add(DocWarning.PARTIAL_FORMAT)
            "OUTLINE" -> warnings.add(DocWarning.PARTIAL_FORMAT)
        }

        while (x.next() != Ev.EOF) {
            if (x.event == Ev.END && x.depth < d) break
            if (x.event == Ev.START) when (x.name) {
                "run" -> { cs = charPr[x.attr("charPrIDRef")] ?: cs }
                "t" -> {
                    val td = x.depth
                    while (x.next() != Ev.EOF) {
                        if (x.event == Ev.END && x.depth < td) break
                        when (x.event) {
                            // Each text event becomes its own Text inline with the run style in
                            // effect, so one t element can yield several inlines.
                            Ev.TEXT -> inl.add(Inline.Text(x.text, cs))
                            Ev.START -> when (x.name) {
                                "lineBreak" -> inl.add(Inline.LineBreak)
                                "tab" -> inl.add(Inline.Tab)
                                "nbSpace", "fwSpace" -> inl.add(Inline.Text("\u00a0", cs))
                                "hyphen" -> inl.add(Inline.Text("-", cs))
                            }
                            else -> {}
                        }
                    }
                }
                "tbl" -> {
                    // Text gathered before the table becomes a separate paragraph first, which
                    // keeps it above the table in order.
                    flushInline(out, inl, cs, style)
                    out += table(x)
                }
                "pic" -> picture(x, inl, afterFrame)
                "rect", "ellipse", "polygon", "arc", "curve", "connectLine", "container" -> shape(x, inl, afterFrame)
                "line" -> {
                    x.skip()
                    warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
                }
                "equation" -> {
                    var script = ""
                    val ed = x.depth
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < ed)) {
                        if (x.event == Ev.START && x.name == "script") script = x.readText()
                    }
                    // The placeholder shows the first 40 characters of the equation script.
                    inl.add(Inline.Placeholder("수식: ${script.take(40)}", 80f, 18f))
                    warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
                }
                "ole", "chart", "textart", "video" -> {
                    // A chart gets its own label and every other object a generic one, all 80 ×
                    // 40.
                    inl.add(Inline.Placeholder(if (x.name == "chart") "차트" else "개체", 80f, 40f))
                    warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
                    x.skip()
                }
                "endNote", "footNote" -> {
                    // Marks are sequential numbers shared by footnotes and endnotes. The note body
                    // is parsed at once through subList and stored for the end of the section.
                    val mark = (++noteNo).toString()
                    inl.add(Inline.NoteRef(mark, cs))
                    footnotes.add(mark to subList(x))
                    warnings.add(DocWarning.FOOTNOTES_AT_END)
                }
                "autoNum" -> {
                    when (x.attr("numType")) {
                        "PAGE" -> inl.add(Inline.Field(FieldKind.PAGE_NUMBER, cs))
                        "TOTAL_PAGE" -> inl.add(Inline.Field(FieldKind.TOTAL_PAGES, cs))
                    }
                }
                "pageHiding" -> {
                    // 이 문단이 있는 쪽의 머리/꼬리/배경/테두리 감춤 — 문단 끝난 뒤 적용
                    var mask = 0
                    // Each hide attribute equal to "1" sets its bit. For example, hideHeader and
                    // hidePageNum give 1 or 32 = 33.
                    listOf("hideHeader" to 1, "hideFooter" to 2, "hideMasterPage" to 4,
                        "hideBorder" to 8, "hideFill" to 16, "hidePageNum" to 32)
                        .forEach { (k, bit) -> if (x.attr(k) == "1") mask = mask or bit }
                    // ORed into pendingHide, so several pageHiding elements in one paragraph
                    // merge. paragraphs records the result only for top-level paragraphs.
                    pendingHide = pendingHide or mask
                }
                "pageNum" -> {
                    // <hp:pageNum pos=.. sideChar=.. /> — 쪽 번호 문단을 머리말/꼬리말에 붙인다
                    val pos = x.attr("pos") ?: "BOTTOM_CENTER"
                    // Alignment comes from the end of pos, so TOP_LEFT and BOTTOM_LEFT both align
                    // left, and anything else centres.
                    val align = when {
                        pos.endsWith("LEFT") -> Align.LEFT
                        pos.endsWith("RIGHT") -> Align.RIGHT
                        else -> Align.CENTER
                    }
                    val side = x.attr("sideChar") ?: ""
                    // The page number uses the charPr with id "0" when present, otherwise 10 pt.
                    // With a sideChar such as "-", it reads "- N -".
                    val base = charPr["0"] ?: CharStyle(10f)
                    val body = listOf(
                        if (side.isNotEmpty()) Inline.Text("$side ", base) else null,
                        Inline.Field(FieldKind.PAGE_NUMBER, base),
                        if (side.isNotEmpty()) Inline.Text(" $side", base) else null,
                    )
                    val p = Block.Paragraph(body.filterNotNull(), ParaStyle(align = align))
                    // Positions starting with TOP append to the header, NONE adds nothing, and all
                    // others append to the footer.
                    when {
                        pos.startsWith("TOP") -> headerBlocks = headerBlocks + p
                        pos == "NONE" -> {}
                        else -> footerBlocks = footerBlocks + p
                    }
                }
                "header", "footer" -> {
                    val isHeader = x.name == "header"
                    val apply = x.attr("applyPageType") ?: "BOTH"
                    val delta = listDepth == 1 && topParaNo > 0   // 첫 문단은 시작 상태 — 변경 아님
                    val blocks = subList(x)
                    // The apply code is 1 for EVEN, 2 for ODD and 0 for every other value.
                    if (delta) pendingHf.add(HfChange(blockIndex = -1, header = isHeader,
                        apply = if (apply == "EVEN") 1 else if (apply == "ODD") 2 else 0, blocks = blocks))
                    else if (apply == "EVEN") {
                        // For odd and even variants, the first one declared in the section wins,
                        // and later ones are ignored.
                        if (isHeader) { if (headerEven == null) headerEven = blocks }
                        else if (footerEven == null) footerEven = blocks
                    } else if (apply == "ODD") {
                        if (isHeader) { if (headerOdd == null) headerOdd = blocks }
                        else if (footerOdd == null) footerOdd = blocks
                    } else if (isHeader) {
                        // 같은 쪽(BOTH)에 여러 개 올 때 — 뒤에 온 빈 것은 앞의 내용을 덮지 않는다
                        if (headerBlocks.isEmpty() || blocks.isNotEmpty()) headerBlocks = blocks
                    } else {
                        if (footerBlocks.isEmpty() || blocks.isNotEmpty()) footerBlocks = blocks
                    }
                }
                "colPr" -> {
                    // Only multi-column layouts warn; the columns themselves are not laid out.
                    if ((x.attr("colCount")?.toIntOrNull() ?: 1) > 1) warnings.add(DocWarning.PARTIAL_FORMAT)
                }
                "linesegarray" -> x.skip()
                "secPr" -> readSecPr(x)
                "case" -> x.skip()
            }
        }
        // The final flush may emit an empty paragraph so that a paragraph with no content still
        // takes up a line.
        flushInline(out, inl, cs, style, tail = true)
        // Floating pictures and text-box tables come after the paragraph's text, whatever their
        // position in the XML.
        out += afterFrame
        return out
    }

    /**
     * Turns the gathered inlines into a paragraph when there is content, and always clears the
     * buffer. A paragraph with no inlines gets one empty Text so that it still has a character
     * style.
     */
    private fun flushInline(out: ArrayList<Block>, inl: ArrayList<Inline>, cs: CharStyle, style: ParaStyle, tail: Boolean = false) {
        // 문단 끝에서는 글자가 없어도 아직 문단/표가 하나도 없으면 빈 문단을 남긴다
        val emit = if (tail) hasText(inl) || out.none { it is Block.Paragraph || it is Block.Table } else hasText(inl)
        // With tail set, a paragraph is also emitted if out holds nothing but a page break. For
        // example, an empty p with pageBreak="1" gives PageBreak followed by an empty paragraph.
        if (emit) {
            out.add(Block.Paragraph(if (inl.isEmpty()) listOf(Inline.Text("", cs)) else ArrayList(inl), style))
        }
        inl.clear()
    }

    // A picture, placeholder, field or note mark counts as content as much as text does.
    private fun hasText(inl: ArrayList<Inline>) = inl.any { if (it is Inline.Text) it.text.isNotBlank() else it !is Inline.LineBreak && it !is Inline.Tab }

    /**
     * Reads one pic element. An inline picture goes into the text run, while a floating one
     * becomes a centred block after the paragraph.
     */
    private fun picture(x: XmlReader, inl: ArrayList<Inline>, after: ArrayList<Block>) {
        val d = x.depth
        var id: String? = null; var w = 0f; var h = 0f; var inline = true
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "img" -> id = x.attr("binaryItemIDRef")
                "sz" -> { w = hu(x.attr("width")) ?: w; h = hu(x.attr("height")) ?: h }
                "pos" -> inline = x.attr("treatAsChar") == "1"
                // sz 에서 크기를 못 얻었을 때만 curSz 크기를 쓴다
                "curSz" -> {
                    val cw = hu(x.attr("width")); val ch = hu(x.attr("height"))
                    // sz takes priority; curSz fills a dimension only when sz left it at 0.
                    if (cw != null && cw > 0f && w == 0f) w = cw
                    if (ch != null && ch > 0f && h == 0f) h = ch
                }
            }
        }
        // With no image reference, or when the resolver returns null, a placeholder of at least 40
        // × 30 is shown instead.
        val path = id?.let { imagePath(it) }
        if (path == null) { inl.add(Inline.Placeholder("그림", w.coerceAtLeast(40f), h.coerceAtLeast(30f))); return }
        // Only treatAsChar="1" keeps a picture inline. A missing pos element also leaves it
        // inline.
        if (inline) inl.add(Inline.Image(path, w, h))
        else { after.add(Block.Image(path, w, h, Align.CENTER)); warnings.add(DocWarning.PARTIAL_FORMAT) }
    }

    /**
     * Drawing objects are not drawn. A shape with text becomes a boxed table and any nested
     * picture is handled as usual; the sizes default to 60 × 30 when sz is absent.
     */
    private fun shape(x: XmlReader, inl: ArrayList<Inline>, after: ArrayList<Block>) {
        val d = x.depth
        var text: List<Block>? = null
        var w = 60f; var h = 30f
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "sz" -> { w = hu(x.attr("width")) ?: w; h = hu(x.attr("height")) ?: h }
                "drawText" -> text = subList(x)
                "pic" -> picture(x, inl, after)
            }
        }
        // 글이 든 도형은 한 칸짜리 표로 보인다
        if (!text.isNullOrEmpty()) {
            // A one-cell table as wide as the shape, with no indent; the shape's height is not
            // used.
            after.add(Block.Table(listOf(TableRow(listOf(TableCell(text, 0, paddingPt = 4f)))), listOf(w), 0f, Align.LEFT))
            warnings.add(DocWarning.PARTIAL_FORMAT)
        } else warnings.add(DocWarning.UNSUPPORTED_OBJECTS)
    }

    /**
     * Builds a table from tr and tc elements, taking borders and fill from borderFills, and column
     * widths from single-column cells, merged-cell spans and the overall width.
     */
    private fun table(x: XmlReader): Block.Table {
        val d = x.depth
        val cols = x.attr("colCnt")?.toIntOrNull() ?: 0
        val rows = ArrayList<TableRow>()
        // Sized from colCnt, so a missing or negative count gives no columns, and every cell width
        // then goes to spans.
        val widths = FloatArray(cols.coerceAtLeast(0))
        var tableW = 0f
        // The table's inMargin can replace this default padding, and each cell's cellMargin can
        // then override single sides.
        var defPad = floatArrayOf(1.41f, 1.41f, 1.41f, 1.41f)
        val spans = ArrayList<Triple<Int, Int, Float>>()
        var indent = 0f
        var tableAlign = Align.LEFT
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                "sz" -> tableW = hu(x.attr("width")) ?: 0f
                // <hp:inMargin> — 셀에 여백이 없을 때 쓰는 기본 여백
                "inMargin" -> defPad = floatArrayOf(hu(x.attr("left")) ?: 1.41f, hu(x.attr("right")) ?: 1.41f,
                    hu(x.attr("top")) ?: 1.41f, hu(x.attr("bottom")) ?: 1.41f)
                "pos" -> {   // 표 배치 — treatAsChar=0 이고 단/문단 기준이면 본문에서 밀린 위치
                    // Alignment and indent are taken only for non-inline tables placed relative to
                    // the column or paragraph; a missing horzRelTo counts as COLUMN.
                    if (x.attr("treatAsChar") == "0" && (x.attr("horzRelTo") ?: "COLUMN") in setOf("COLUMN", "PARA")) {
                        tableAlign = when (x.attr("horzAlign")) {
                            "CENTER" -> Align.CENTER; "RIGHT" -> Align.RIGHT; else -> Align.LEFT
                        }
                        // Only a left-aligned table is indented, and a negative offset is clamped
                        // to 0.
                        if (tableAlign == Align.LEFT) indent = (hu(x.attr("horzOffset")) ?: 0f).coerceAtLeast(0f)
                    }
                }
                "tr" -> {
                    val rd = x.depth
                    val cells = ArrayList<TableCell>()
                    var rowH = 0f
                    while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < rd)) {
                        if (!(x.event == Ev.START && x.name == "tc")) continue
                        // An unknown borderFillIDRef gives null, so the cell gets no fill and no
                        // borders.
                        val bf = borderFills[x.attr("borderFillIDRef")]
                        val cd = x.depth
                        var blocks: List<Block> = emptyList()
                        var col = 0; var cs = 1; var rs = 1; var cw = 0f; var h = 0f
                        var valign = VAlign.CENTER
                        var pad = defPad
                        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < cd)) {
                            if (x.event != Ev.START) continue
                            when (x.name) {
                                "subList" -> {
                                    valign = when (x.attr("vertAlign")) {
                                        "TOP" -> VAlign.TOP; "BOTTOM" -> VAlign.BOTTOM; else -> VAlign.CENTER
                                    }
                                    blocks = paragraphs(x)
                                }
                                "cellMargin" -> pad = floatArrayOf(hu(x.attr("left")) ?: pad[0], hu(x.attr("right")) ?: pad[1],
                                    hu(x.attr("top")) ?: pad[2], hu(x.attr("bottom")) ?: pad[3])
                                "cellAddr" -> col = x.attr("colAddr")?.toIntOrNull() ?: 0
                                "cellSpan" -> { cs = x.attr("colSpan")?.toIntOrNull() ?: 1; rs = x.attr("rowSpan")?.toIntOrNull() ?: 1 }
                                "cellSz" -> {
                                    cw = hu(x.attr("width")) ?: 0f
                                    h = hu(x.attr("height")) ?: 0f
                                }
                            }
                        }
                        // 열 너비는 한 칸-한 열인 셀만 바로 쓰고, 병합 셀 너비는 spans 로 나눈다
                        if (cs == 1 && col < widths.size && cw > 0f) widths[col] = cw
                        else if (cw > 0f) spans.add(Triple(col, cs, cw))
                        // Row height comes only from cells that span one row, so a tall merged
                        // cell does not stretch its first row.
                        if (rs == 1) rowH = maxOf(rowH, h)
                        // The four margins collapse to one padding, the larger of left and top,
                        // clamped to 0.5–10. For example, left 1.41 and top 5 give 5.
                        cells.add(TableCell(blocks, col, cs, rs,
                            background = bf?.fill ?: 0, borderTop = bf?.top, borderBottom = bf?.bottom,
                            borderLeft = bf?.left, borderRight = bf?.right,
                            paddingPt = maxOf(pad[0], pad[2]).coerceIn(0.5f, 10f), verticalAlign = valign))
                    }
                    // Cells keep their colAddr, so covered positions of merged cells need no
                    // filler cells in the row.
                    rows.add(TableRow(cells, rowH))
                }
            }
        }
        // Direct widths, merged-cell spans and the table width all go to the shared helper to fill
        // in the remaining widths.
        HwpCommon.fillColumnWidths(widths, spans, tableW)
        return Block.Table(rows, widths.toList(), indent, tableAlign)
    }


    /**
     * Reads page size and margins in hundredths of a point and stores them in page; it also sets
     * hideFirstMask for the current section.
     */
    private fun readSecPr(x: XmlReader) {
        val d = x.depth
        var w = 59528f; var h = 84186f; var landscape = false
        var l = 8504f; var r = 8504f; var t = 5668f; var b = 4252f; var hd = 4252f; var ft = 4252f; var g = 0f
        while (x.next() != Ev.EOF && !(x.event == Ev.END && x.depth < d)) {
            if (x.event != Ev.START) continue
            when (x.name) {
                // <hp:visibility> — 첫 쪽 머리말/꼬리말 감춤
                "visibility" -> hideFirstMask = (if (x.attr("hideFirstHeader") == "1") 1 else 0) or
                    (if (x.attr("hideFirstFooter") == "1") 2 else 0)
                "pagePr" -> { w = x.attr("width")?.toFloatOrNull() ?: w; h = x.attr("height")?.toFloatOrNull() ?: h; landscape = x.attr("landscape") == "NARROWLY" }
                "margin" -> {
                    l = x.attr("left")?.toFloatOrNull() ?: l; r = x.attr("right")?.toFloatOrNull() ?: r
                    t = x.attr("top")?.toFloatOrNull() ?: t; b = x.attr("bottom")?.toFloatOrNull() ?: b
                    hd = x.attr("header")?.toFloatOrNull() ?: hd; ft = x.attr("footer")?.toFloatOrNull() ?: ft
                    // Unlike the other margins, gutter falls back to 0 when the attribute is
                    // absent, not to its earlier value.
                    g = x.attr("gutter")?.toFloatOrNull() ?: 0f
                }
                "pageBorderFill", "footNotePr", "endNotePr" -> x.skip()
            }
        }
        // The two sides are swapped only when the landscape value is NARROWLY and the height is
        // larger. The gutter is added to the left margin, and the last two arguments keep the body
        // top and bottom margins without the header and footer space.
        if (landscape && w < h) { val tmp = w; w = h; h = tmp }
        // 본문 위/아래 여백에 머리말/꼬리말 여백을 더한다
        page = PageSetup(w / 100f, h / 100f, (t + hd) / 100f, (b + ft) / 100f, (l + g) / 100f, r / 100f, t / 100f, b / 100f)
    }
}
