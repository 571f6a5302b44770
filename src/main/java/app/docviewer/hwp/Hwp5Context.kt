/*
 * Turns HWP 5.0 record lists into the viewer's document model. parseDocInfo fills id-indexed
 * tables of character shapes, paragraph shapes, heading kinds, border fills and binary stream
 * names. parseSection then walks one section's flat record list into a Section. During that walk
 * one Cursor is shared: paragraphsAt, paragraph, control, listBlocks, table and gso each consume
 * the records nested deeper than their starting record, and record levels form the tree. Because
 * paragraphs look shapes up by id, parseDocInfo has to run before parseSection; warnings, page
 * setup and note numbering carry over from one section to the next.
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
import app.docviewer.hwp.Hwp5Engine.Companion.le16
import app.docviewer.hwp.Hwp5Engine.Companion.le32
import app.docviewer.hwp.Hwp5Engine.Companion.s32

/**
 * HWP 5.0 파싱 컨텍스트 — 코드북(BinData/CharShape/ParaShape/BorderFill) + 페이지 상태
 */
internal class Hwp5Context(val cancel: CancelToken, val version: Int) {
    /**
     * A set, so each warning kind is reported once, in the order first raised.
     */
    val warnings = LinkedHashSet<DocWarning>()

    /**
     * Indexed by shape id in DocInfo record order; lookups past the end fall back to
     * CharStyle.DEFAULT.
     */
    private val charShapes = ArrayList<CharStyle>()
    /**
     * Indexed by ParaShape id; paragraph uses a default style with 160% line spacing when the id
     * is missing.
     */
    private val paraShapes = ArrayList<ParaStyle>()

    /** ParaShape별 문단 머리 종류(property1 bit23~24): 3=글머리, 1/2=번호, 0=없음 */
    private val paraHeading = ArrayList<Int>()
    /**
     * Referenced 1-based by table cells, so id 0 resolves to no border fill.
     */
    private val borderFills = ArrayList<HwpBorderFill>()
    private val binNames = ArrayList<String?>()          // BinData 참조(1-based) → 스트림 이름
    val binCompress = HashMap<String, Boolean?>()       // 이름 → 압축 여부(true/false/null=문서설정)

    // 섹션 상태
    private var page = PageSetup()
    /** 짝/홀수쪽 머리말 분리 — 홀수쪽(기본) */
    private var header: List<Block> = emptyList()
    /**
     * Common header and footer for both page kinds; used when no odd/even-specific one is set, and
     * the target PGNP appends page numbers to.
     */
    private var footer: List<Block> = emptyList()
    /**
     * Null until an odd- or even-only header or footer appears in the first top-level paragraph;
     * any non-null one makes parseSection emit separate even-page lists.
     */
    private var headerOdd: List<Block>? = null
    private var headerEven: List<Block>? = null
    private var footerOdd: List<Block>? = null
    private var footerEven: List<Block>? = null

    private var hideFirst = 0            // 첫 쪽 감추기 bit0=머리말 bit1=꼬리말
    private var pendingHide = 0          // 다음 최상위 문단 위치에 기록
    /**
     * Pairs of (index of a top-level paragraph's first block, hide bits collected from PGHD
     * controls).
     */
    private val pageHides = ArrayList<Pair<Int, Int>>()
    private var topParaNo = -1           // 현재 최상위 문단 번호 — 첫 문단 뒤의 머리말은 보류
    private val pendingHf = ArrayList<HfChange>()  // 나중에 본문 위치 확정
    /**
     * Header and footer changes whose blockIndex has been resolved to a section block position.
     */
    private val hfChanges = ArrayList<HfChange>()

    /**
     * Pairs of (note marker, note body) in encounter order; footnotes and endnotes share this
     * list.
     */
    private val notes = ArrayList<Pair<String, List<Block>>>()
    /**
     * Not reset by parseSection, so note markers keep counting across sections.
     */
    private var noteNo = 0

    /**
     * Scales a raw size by 1/100, e.g. 7200 → 72f; used for page, table, cell and object sizes.
     */
    private fun hu(v: Int): Float = v / 100f

    /**
     * Each record appends one entry to its table, so an entry's id is its position among records
     * of the same tag; the fixed offsets read below require records long enough to hold them.
     */
    fun parseDocInfo(recs: List<Hwp5Engine.Rec>) {
        for (r in recs) {
            val d = r.data
            when (r.tag) {
                Hwp5Engine.BIN_DATA -> {
                    val prop = le16(d, 0)
                    val type = prop and 0xF
                    when (type) {
                        1, 2 -> {
                            val id = le16(d, 2)
                            val extLen = le16(d, 4)
                            // The extension is extLen UTF-16LE chars after byte 6, accepted only
                            // for 1..10 chars that fit in the record; otherwise it is "bin".
                            val ext = if (extLen in 1..10 && 6 + extLen * 2 <= d.size) String(d, 6, extLen * 2, Charsets.UTF_16LE) else "bin"
                            // Stream name built from the hex id, e.g. id 10 with "png" →
                            // "BIN000A.png".
                            val name = "BIN%04X.%s".format(id, ext)
                            binNames.add(name)
                            // Bits 4–5 of prop choose the compression override: 1 → true, 2 →
                            // false, anything else → null.
                            binCompress[name] = when (prop shr 4 and 3) { 1 -> true; 2 -> false; else -> null }
                            // Type 2 still gets a stream name but flags the document as containing
                            // unsupported objects.
                            if (type == 2) warnings += DocWarning.UNSUPPORTED_OBJECTS
                        }
                        else -> binNames.add(null) // 참조 번호를 맞추려고 자리만 채움
                    }
                }
                Hwp5Engine.BORDER_FILL -> {
                    // Bit 0 of the fill type selects a solid colour at byte 36; -1 and white both
                    // map to 0, meaning no background.
                    val fillType = le32(d, 32)
                    val fill = if (fillType and 1 != 0) {
                        when (val color = le32(d, 36)) { -1, 0xFFFFFF -> 0; else -> HwpCommon.colorRef(color) }
                    } else 0
                    // The four sides are read from consecutive 6-byte groups starting at byte 2.
                    borderFills += HwpBorderFill(parseBorderSide(d, 2), parseBorderSide(d, 8), parseBorderSide(d, 14), parseBorderSide(d, 20), fill)
                }
                Hwp5Engine.CHAR_SHAPE -> {
                    // Base size is stored ×100 and clamped to 1..400, e.g. 1000 → 10f.
                    val base = s32(d, 42)
                    val prop = le32(d, 46)
                    // The width ratio byte is read unsigned; a missing byte gives 100, and values
                    // outside 50..200 also become 100.
                    val ratio = d.getOrNull(14)?.toInt()?.and(0xFF) ?: 100
                    // The letter spacing byte stays signed, so 0xF6 reads as -10; it is clamped to
                    // -50..50 below.
                    val spacing = d.getOrNull(21)?.toInt() ?: 0
                    val color = HwpCommon.colorRef(le32(d, 52))
                    // The shade colour is applied only when the record reaches 64 bytes and the
                    // value is neither -1 nor white.
                    val shade = le32(d, 60)
                    charShapes += CharStyle(
                        (base / 100f).coerceIn(1f, 400f),
                        prop and 2 != 0, prop and 1 != 0, (prop shr 2 and 3) == 1, (prop shr 18 and 7) != 0,
                        color,
                        if (shade != -1 && shade != 0xFFFFFF && d.size >= 64) HwpCommon.colorRef(shade) else 0,
                        superscript = prop and 0x8000 != 0,
                        subscript = prop and 0x10000 != 0,
                        widthPercent = if (ratio in 50..200) ratio else 100,
                        spacingPercent = spacing.coerceIn(-50, 50),
                    )
                }
                Hwp5Engine.PARA_SHAPE -> {
                    val p1 = le32(d, 0)
                    val align = when (p1 shr 2 and 7) {
                        1 -> Align.LEFT; 2 -> Align.RIGHT; 3 -> Align.CENTER; 4, 5 -> Align.DISTRIBUTE; else -> Align.JUSTIFY
                    }
                    // Margins, indent and paragraph spacing are stored signed and divided by 200,
                    // e.g. 2000 → 10f.
                    val left = s32(d, 4) / 200f
                    val right = s32(d, 8) / 200f
                    val indent = s32(d, 12) / 200f
                    val prev = s32(d, 16) / 200f
                    val next = s32(d, 20) / 200f
                    // The low two bits of property1 give the line-spacing kind, with its value at
                    // byte 24.
                    var lsType = p1 and 3
                    var lsVal = s32(d, 24)
                    // 확장 필드가 있으면 줄 간격 종류/값을 그쪽에서 읽음
                    if (d.size >= 54) { lsType = le32(d, 46) and 0x1F; lsVal = le32(d, 50) }
                    // Kind 0 keeps the value as a percentage only within 30..500, e.g. 130 → 130f,
                    // while 20 falls back to 160f. Kinds 1 and 3 scale the value by 1/100, and
                    // kind 2 adds an offset to 100%, e.g. 6000 → 160f.
                    val ls = when (lsType) {
                        1 -> LineSpacing(LineSpacing.Kind.FIXED, lsVal / 100f)
                        2 -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 100f + lsVal / 100f)
                        3 -> LineSpacing(LineSpacing.Kind.AT_LEAST, lsVal / 100f)
                        else -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, if (lsVal in 30..500) lsVal.toFloat() else 160f)
                    }
                    paraShapes += ParaStyle(align, left, right, indent, prev, next, ls)
                    // The heading kind is appended in step with paraShapes, so both lists share
                    // the same id.
                    paraHeading += p1 shr 23 and 3
                }
            }
        }
    }

    /**
     * Clears all per-section header, footer, note and hide state first. page, noteNo and warnings
     * are kept, so a section without a PAGE_DEF reuses the previous page setup.
     */
    fun parseSection(recs: List<Hwp5Engine.Rec>): Section {
        header = emptyList(); footer = emptyList(); notes.clear()
        headerOdd = null; headerEven = null; footerOdd = null; footerEven = null
        hideFirst = 0; pendingHide = 0; pageHides.clear()
        topParaNo = -1; pendingHf.clear(); hfChanges.clear()
        val cur = Cursor(recs)
        val blocks = paragraphsAt(cur, 0, Int.MAX_VALUE)
        // Any odd/even-specific header or footer switches on split mode. In split mode the even
        // lists fall back to the common ones, and the odd lists fill the main header and footer
        // slots.
        val split = headerOdd != null || headerEven != null || footerOdd != null || footerEven != null
        // Lists are copied so the clears at the start of the next parseSection do not change this
        // Section.
        return Section(page, blocks,
            header = headerOdd ?: header, footer = footerOdd ?: footer, notes = ArrayList(notes),
            headerEven = if (split) headerEven ?: header else null,
            footerEven = if (split) footerEven ?: footer else null,
            headerFirst = if (hideFirst and 1 != 0) emptyList() else null,
            footerFirst = if (hideFirst and 2 != 0) emptyList() else null,
            pageHides = ArrayList(pageHides),
            hfChanges = ArrayList(hfChanges),
        )
    }

    /** level 레벨의 PARA_HEADER…를 연속 읽어 블록 리스트 — 최대 count개 */
    private fun paragraphsAt(c: Cursor, level: Int, count: Int): List<Block> {
        val out = ArrayList<Block>()
        var n = 0
        // Reads up to count paragraphs at exactly this level. A record at a shallower level, or a
        // non-paragraph record at the same level, ends the list, and deeper stray records are
        // skipped.
        while (n < count) {
            val r = c.peek() ?: break
            if (r.level < level) break
            if (r.tag == Hwp5Engine.PARA_HEADER && r.level == level) {
                c.i++
                val firstIdx = out.size
                // This top-level paragraph index is read by control: HEAD/FOOT in paragraph 0
                // apply at once, and later ones are queued.
                if (level == 0) topParaNo = n
                out += paragraph(c, r)
                n++
                if (level == 0 && pendingHide != 0) { pageHides.add(firstIdx to pendingHide); pendingHide = 0 }
                // PGHD and HEAD/FOOT controls met anywhere inside this top-level paragraph are
                // bound to its first block, e.g. blockIndex 3 when the earlier paragraphs produced
                // three blocks.
                if (level == 0 && pendingHf.isNotEmpty()) {
                    for (hf in pendingHf) hfChanges.add(hf.copy(blockIndex = firstIdx))
                    pendingHf.clear()
                }
            } else {
                if (r.level == level) break // 같은 레벨의 다른 레코드면 종료
                c.i++
            }
        }
        return out
    }

    /**
     * Builds a paragraph plus any blocks its controls produce. All records deeper than the header
     * are consumed: direct children are interpreted, and each control hands its own subtree to
     * control.
     */
    private fun paragraph(c: Cursor, ph: Hwp5Engine.Rec): List<Block> {
        cancel.check()
        val lv = ph.level
        // ParaShape id comes from byte 8 and break flags from byte 11 of the header.
        val psId = le16(ph.data, 8)
        val breakType = ph.data.getOrNull(11)?.toInt() ?: 0
        val ps = paraShapes.getOrNull(psId) ?: ParaStyle(lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f))
        var text = CharArray(0)
        var shapes = listOf(0 to 0)
        val out = ArrayList<Block>()
        val after = ArrayList<Block>() // 문단 뒤로 밀리는 블록

        // Bit 2 of the break flags puts a page break before the paragraph.
        if (breakType and 4 != 0) out += Block.PageBreak
        if (breakType and 8 != 0) warnings += DocWarning.PARTIAL_FORMAT

        // 자식: PARA_TEXT, PARA_CHAR_SHAPE, 컨트롤
        val ctrlBlocks = ArrayList<CtrlResult>()
        while (true) {
            val r = c.peek() ?: break
            if (r.level <= lv) break
            if (r.level == lv + 1) {
                when (r.tag) {
                    Hwp5Engine.PARA_TEXT -> {
                        // Text is decoded as 16-bit units, so control positions and shape
                        // positions stay in the same unit offsets.
                        text = CharArray(r.data.size / 2) { p -> le16(r.data, p * 2).toChar() }; c.i++
                    }
                    Hwp5Engine.PARA_CHAR_SHAPE -> {
                        // Each 8-byte entry is (start position, char shape id).
                        shapes = List(r.data.size / 8) { p -> le32(r.data, p * 8) to le32(r.data, p * 8 + 4) }; c.i++
                    }
                    // Control results are queued in record order and matched later, one per
                    // extended control char in the text.
                    Hwp5Engine.CTRL_HEADER -> {
                        c.i++
                        ctrlBlocks += control(c, r)
                    }
                    else -> c.i++
                }
            } else c.i++
        }
        // 텍스트 + 인라인 컨트롤 삽입
        val inl = ArrayList<Inline>()
        // 문단 머리: 글머리(3)는 기호 추가, 그 밖의 종류는 미지원 경고
        val heading = paraHeading.getOrNull(psId) ?: 0
        // Heading kind 3 prefixes a bullet in the style at position 0.
        if (heading == 3) {
            inl += Inline.Text("• ", charStyleAt(shapes, 0))
        } else if (heading != 0) {
            warnings += DocWarning.PARTIAL_FORMAT
        }
        val sb = StringBuilder()
        var sbStart = 0
        var k = 0
        var ci = 0
        var tableFlushed = false
        // Emits buffered text split by char shape, then moves the buffer start to the next
        // character's offset so sbStart stays aligned with shape positions.
        fun flush(nextPos: Int) {
            if (sb.isNotEmpty()) {
                for ((t, sh) in splitByShape(sb.toString(), sbStart, shapes)) inl += Inline.Text(t, charShapes.getOrNull(sh) ?: CharStyle.DEFAULT)
                sb.clear()
            }
            sbStart = nextPos
        }
        while (k < text.size) {
            val code = text[k].code
            when {
                code == 13 -> { k++ } // 문단 끝
                code == 10 -> { flush(k + 1); inl += Inline.LineBreak; k++ }
                // A tab occupies 8 units like an extended control, so k jumps past its payload.
                code == 9 -> { flush(k + 8); inl += Inline.Tab; k += 8 }
                code == 0x18 -> { sb.append('-'); k++ } // 하이픈
                code == 30 || code == 31 -> { sb.append('\u00A0'); k++ }
                code in intArrayOf(4, 5, 6, 7, 8, 19, 20) -> { flush(k + 8); k += 8 } // 예약 확장 8글자
                // Takes the next queued control result. Its inline goes in place, and its blocks
                // either split the paragraph before them (tables) or wait in after.
                code in intArrayOf(1, 2, 3, 11, 12, 14, 15, 16, 17, 18, 21, 22, 23) -> { // 확장 컨트롤 8글자
                    flush(k + 8)
                    val res = ctrlBlocks.getOrNull(ci++)
                    res?.inline?.let { inl += it }
                    if (!res?.blocks.isNullOrEmpty()) {
                        if (res.asBlockBefore) {
                            // Text before the block is emitted as its own paragraph only if it
                            // holds something besides blank text.
                            if (inl.any { it !is Inline.Text || it.text.isNotBlank() }) { out += Block.Paragraph(ArrayList(inl), ps); inl.clear() }
                            out += res.blocks; tableFlushed = true
                        } else after += res.blocks
                    }
                    k += 8
                }
                code < 32 -> k++ // 기타 제어문자
                else -> { if (sb.isEmpty()) sbStart = k; sb.append(text[k]); k++ }
            }
        }
        flush(k)
        // 내용이 있거나 앞서 블록을 내보내지 않았을 때만 문단 추가
        val anyText = inl.any { it !is Inline.Text || it.text.isNotEmpty() }
        if (anyText || !tableFlushed)
            // An empty paragraph still gets one empty text run in the position-0 style.
            out += Block.Paragraph(inl.ifEmpty { listOf(Inline.Text("", charStyleAt(shapes, 0))) }, ps)
        // Blocks from non-inline objects follow the paragraph.
        out += after
        return out
    }

    /** 글자 모양 구간(시작 위치, id) 목록에 따라 문자열을 나눔 — start는 문단 내 오프셋 */
    private fun splitByShape(s: String, start: Int, shapes: List<Pair<Int, Int>>): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        var i = 0
        // For each piece, the last shape starting at or before pos gives the id, and the next
        // shape start ends the piece; taking the max with i+1 guarantees progress. E.g.
        // s="abcdef", start=10, shapes [(0,1),(12,2)] gives ("ab",1) then ("cdef",2). shapes must
        // be non-empty.
        while (i < s.length) {
            val pos = start + i
            var id = shapes.first().second
            var nextPos = Int.MAX_VALUE
            for ((p, sh) in shapes) { if (p > pos) { nextPos = p; break }; id = sh }
            val end = minOf(s.length, maxOf(nextPos - start, i + 1))
            out += s.substring(i, end) to id
            i = end
        }
        return out
    }

    /**
     * Outcome of one control: an inline for its text position, blocks, and whether those blocks go
     * before the rest of the paragraph.
     */
    private class CtrlResult(val inline: Inline? = null, val blocks: List<Block> = emptyList(), val asBlockBefore: Boolean = false)

    /**
     * Shared read position over the flat record list; each parser advances i past the records it
     * consumes.
     */
    private class Cursor(val recs: List<Hwp5Engine.Rec>) {
        var i = 0
        fun peek(): Hwp5Engine.Rec? = recs.getOrNull(i)
    }

    /**
     * Dispatches on the 4-byte control id. Each branch consumes the control's child records so the
     * caller resumes after them.
     */
    private fun control(c: Cursor, ch: Hwp5Engine.Rec): CtrlResult {
        val d = ch.data
        val id = le32(d, 0)
        val lv = ch.level
        if (id == Hwp5Engine.SECD) {
            // 구역정의 — 감추기 속성 + 용지설정(PAGE_DEF)은 자식 레코드
            if (d.size >= 8) hideFirst = (le32(d, 4) and 0x3)
            while (true) {
                val r = c.peek() ?: break
                if (r.level <= lv) break
                if (r.tag == Hwp5Engine.PAGE_DEF) readPageDef(r.data)
                c.i++
            }
            return CtrlResult()
        }
        if (id == Hwp5Engine.COLD) {
            // CTRL_HEADER(4) 내 property: bit2~9 단 개수 — 다단이면 부분 지원 경고
            if (((le16(d, 4) shr 2) and 0xFF) > 1) warnings += DocWarning.PARTIAL_FORMAT
            controlSkipChildren(c, lv)
            return CtrlResult()
        }
        when (id) {
            Hwp5Engine.HEAD, Hwp5Engine.FOOT -> {
                val apply = if (d.size >= 8) (le32(d, 4) and 0x3) else 0 // 0=양쪽 1=짝수 2=홀수
                val blocks = listBlocks(c, lv)
                // After the first top-level paragraph, the change is queued with blockIndex -1
                // until paragraphsAt knows the enclosing paragraph's first block index.
                if (topParaNo > 0) {
                    pendingHf.add(HfChange(-1, id == Hwp5Engine.HEAD, apply, blocks))
                } else if (blocks.isNotEmpty()) {
                    // 구역 첫 문단 — 곧장 반영
                    if (id == Hwp5Engine.HEAD) when (apply) {
                        // In the first paragraph the first header or footer for each slot wins;
                        // later ones for a filled slot are dropped.
                        1 -> if (headerEven == null) headerEven = blocks
                        2 -> if (headerOdd == null) headerOdd = blocks
                        else -> if (header.isEmpty()) header = blocks
                    } else when (apply) {
                        1 -> if (footerEven == null) footerEven = blocks
                        2 -> if (footerOdd == null) footerOdd = blocks
                        else -> if (footer.isEmpty()) footer = blocks
                    }
                }
            }
            Hwp5Engine.FN, Hwp5Engine.EN -> {
                // Footnotes and endnotes share one counter, so markers run 1, 2, 3 regardless of
                // kind.
                noteNo++
                val m = noteNo.toString()
                val blocks = listBlocks(c, lv)
                notes += m to blocks
                warnings += DocWarning.FOOTNOTES_AT_END
                return CtrlResult(inline = Inline.NoteRef(m, CharStyle.DEFAULT))
            }
            Hwp5Engine.PGHD -> {
                controlSkipChildren(c, lv)
                // Hide bits are OR'd, so several PGHD controls in one paragraph combine.
                if (d.size >= 8) pendingHide = pendingHide or (le32(d, 4) and 0xFF)
            }
            Hwp5Engine.ATNO -> {
                // Children are skipped first; number kinds other than 0 and 6 fall through to an
                // empty result.
                controlSkipChildren(c, lv)
                // 쪽 번호(0)/총 쪽수(6)만 필드로, 나머지는 무시
                when ((le32(d, 4) and 0xF)) {
                    0 -> return CtrlResult(inline = Inline.Field(FieldKind.PAGE_NUMBER, CharStyle.DEFAULT))
                    6 -> return CtrlResult(inline = Inline.Field(FieldKind.TOTAL_PAGES, CharStyle.DEFAULT))
                }
            }
            Hwp5Engine.PGNP -> {
                controlSkipChildren(c, lv)
                val pos = (le32(d, 4) shr 8) and 0xF // 1~3·7·9=머리말 4~6·8·10=꼬리말
                // pos 1 or 4 → left, 3 or 6 → right, all others centered.
                val pa = when (pos) { 1, 4 -> Align.LEFT; 3, 6 -> Align.RIGHT; else -> Align.CENTER }
                // pos 0 and values above 10 add this page-number paragraph to neither header nor
                // footer.
                val p = Block.Paragraph(listOf(Inline.Field(FieldKind.PAGE_NUMBER, CharStyle.DEFAULT)), ParaStyle(align = pa))
                // 쪽 번호를 머리말/꼬리말 끝에 덧붙임
                if (pos in 1..3 || pos == 7 || pos == 9) header = header + p
                else if (pos in 4..10) footer = footer + p
            }
            // Tables split the enclosing paragraph, so they appear before its remaining text.
            Hwp5Engine.TBL -> return CtrlResult(blocks = listOf(table(c, ch)), asBlockBefore = true)
            Hwp5Engine.GSO -> return gso(c, ch)
            Hwp5Engine.EQED -> {
                // 자식 HWPTAG_EQEDIT의 수식 스크립트 — 크기는 범위 안으로 제한
                var script = ""
                while (true) {
                    val r = c.peek() ?: break
                    if (r.level <= lv) break
                    if (r.tag == Hwp5Engine.EQEDIT) {
                        val len = le16(r.data, 4) // 글자 수
                        // The script is taken only when the declared length fits; a later EQEDIT
                        // record replaces an earlier script.
                        if (6 + len * 2 <= r.data.size) script = String(r.data, 6, len * 2, Charsets.UTF_16LE)
                    }
                    c.i++
                }
                warnings += DocWarning.UNSUPPORTED_OBJECTS
                // The label shows the first 40 chars. Width and height come from bytes 16 and 20,
                // clamped to 20..400 and 10..200.
                return CtrlResult(inline = Inline.Placeholder("수식: ${script.take(40)}", hu(le32(d, 16)).coerceIn(20f, 400f), hu(le32(d, 20)).coerceIn(10f, 200f)))
            }
            else -> controlSkipChildren(c, lv)
        }
        return CtrlResult()
    }

    /**
     * Collects paragraphs from each LIST_HEADER child, reading the count from its first two bytes
     * at that header's level. Multiple lists are concatenated, and other children are skipped.
     */
    private fun listBlocks(c: Cursor, lv: Int): List<Block> {
        val out = ArrayList<Block>()
        while (true) {
            val r = c.peek() ?: break
            if (r.level <= lv) break
            c.i++
            if (r.tag == Hwp5Engine.LIST_HEADER) {
                val n = le16(r.data, 0)
                out += paragraphsAt(c, r.level, n)
            }
        }
        return out
    }

    /**
     * Advances past every record deeper than lv.
     */
    private fun controlSkipChildren(c: Cursor, lv: Int) {
        while (true) {
            val r = c.peek() ?: return
            if (r.level <= lv) return
            c.i++
        }
    }

    private fun readPageDef(d: ByteArray) {
        var w = le32(d, 0); var h = le32(d, 4)
        val l = le32(d, 8); val r = le32(d, 12); val t = le32(d, 16); val b = le32(d, 20)
        val hd = le32(d, 24); val ft = le32(d, 28); val gutter = le32(d, 32); val prop = le32(d, 36)
        // Bit 0 of prop forces landscape by swapping width and height when width is the smaller.
        if (prop and 1 != 0 && w < h) { val tmp = w; w = h; h = tmp }
        // Header and footer distances are added to the top and bottom margins and the gutter to
        // the left, e.g. t=5670, hd=4252 → 99.22f. Nonpositive sizes keep the previous page.
        if (w > 0 && h > 0) page = PageSetup(hu(w), hu(h), hu(t + hd), hu(b + ft), hu(l + gutter), hu(r), hu(t), hu(b))
    }

    // ── 표 ───────────────────────────────────────────────

    private fun table(c: Cursor, ch: Hwp5Engine.Rec): Block.Table {
        // Walks the table's subtree: the TABLE record gives the column count, and each LIST_HEADER
        // is one cell whose paragraphs follow at its level.
        val lv = ch.level
        val d = ch.data
        val tableW = hu(le32(d, 16))
        var nCols = 0
        val cells = ArrayList<Pair<Int, TableCell>>() // row, cell
        val rowH = HashMap<Int, Float>()
        val spans = ArrayList<Triple<Int, Int, Float>>()
        var colW = FloatArray(0)
        while (true) {
            val r = c.peek() ?: break
            if (r.level <= lv) break
            when (r.tag) {
                // Column count is read from byte 6; colW starts zeroed and is filled from the
                // cells.
                Hwp5Engine.TABLE -> { nCols = le16(r.data, 6); colW = FloatArray(nCols); c.i++ }
                Hwp5Engine.LIST_HEADER -> {
                    c.i++
                    val cellData = r.data
                    val nPara = le16(cellData, 0)
                    val flags = le32(cellData, 4)
                    val col = le16(cellData, 8); val row = le16(cellData, 10)
                    // Spans below 1 are raised to 1.
                    val cs = le16(cellData, 12).coerceAtLeast(1); val rs = le16(cellData, 14).coerceAtLeast(1)
                    val w = hu(le32(cellData, 16)); val h = hu(le32(cellData, 20))
                    val pad = hu(le16(cellData, 24))
                    val bfId = le16(cellData, 32)
                    // Border fill ids are 1-based; 0 gives null, which means no borders or
                    // background.
                    val bf = borderFills.getOrNull(bfId - 1)
                    // Bits 21–22: 0 → top, 2 → bottom, 1 and 3 → centered.
                    val va = when (flags shr 21 and 0x3) { 0 -> VAlign.TOP; 2 -> VAlign.BOTTOM; else -> VAlign.CENTER }
                    val blocks = paragraphsAt(c, r.level, nPara)
                    // Only single-column cells set a column width directly, with the last one per
                    // column winning. Spanned widths go to fillColumnWidths together with the
                    // table width.
                    if (cs == 1 && col < colW.size && w > 0f) colW[col] = w
                    else if (w > 0f) spans += Triple(col, cs, w)
                    // Row height is the largest height among cells spanning a single row.
                    if (rs == 1) rowH[row] = maxOf(rowH[row] ?: 0f, h)
                    cells += row to TableCell(
                        blocks, col, cs, rs,
                        background = bf?.fill ?: 0,
                        borderTop = bf?.top, borderBottom = bf?.bottom, borderLeft = bf?.left, borderRight = bf?.right,
                        pad.coerceIn(0.5f, 10f), va,
                    )
                }
                else -> c.i++
            }
        }
        HwpCommon.fillColumnWidths(colW, spans, tableW)
        // Row count is the highest row index plus one; rows without cells become empty rows with
        // height 0.
        val nRows = (cells.maxOfOrNull { it.first } ?: -1) + 1
        val rows = (0 until nRows).map { row ->
            TableRow(cells.filter { it.first == row }.map { it.second }.sortedBy { it.col }, rowH[row] ?: 0f)
        }
        return Block.Table(rows, colW.toList(), 0f, Align.LEFT)
    }

    // ── 개체 ─────────────────────────────────────────────

    private fun gso(c: Cursor, ch: Hwp5Engine.Rec): CtrlResult {
        // Collects a picture reference and any text-box lists from the object's subtree. The
        // result prefers a picture, then text, else nothing.
        val lv = ch.level     // CTRL_HEADER 레벨(개체 레코드)
        val d = ch.data         // 공통 개체 속성: offset4=prop(bit0 글자처럼취급), 16=너비, 20=높이
        val asChar = le32(d, 4) and 1 != 0
        val w = hu(le32(d, 16)); val h = hu(le32(d, 20))
        var pic: String? = null
        var text: List<Block>? = null
        var isShape = false
        while (true) {
            val r = c.peek() ?: break
            if (r.level <= lv) break
            when (r.tag) {
                // The bin reference at byte 71 is 1-based into binNames; an unnamed slot yields
                // null.
                Hwp5Engine.SHAPE_PICTURE -> { pic = binNames.getOrNull(le16(r.data, 71) - 1); c.i++ }
                Hwp5Engine.LIST_HEADER -> {
                    c.i++
                    val n = le16(r.data, 0)
                    // Several text lists are concatenated.
                    text = (text ?: emptyList()) + paragraphsAt(c, r.level, n)
                }
                Hwp5Engine.SHAPE_COMPONENT -> { isShape = true; c.i++ }
                else -> c.i++
            }
        }
        return when {
            // Pictures treated as characters become inline images; others become centered image
            // blocks placed after the paragraph.
            pic != null && asChar -> CtrlResult(inline = Inline.Image(pic, w, h))
            pic != null -> { warnings += DocWarning.PARTIAL_FORMAT; CtrlResult(blocks = listOf(Block.Image(pic, w, h, Align.CENTER))) }
            // Text boxes become a one-cell table at least 40 wide.
            text != null && text.isNotEmpty() -> {
                warnings += DocWarning.PARTIAL_FORMAT
                CtrlResult(blocks = listOf(Block.Table(listOf(TableRow(listOf(
                    TableCell(text, 0, paddingPt = 4f)))), listOf(w.coerceAtLeast(40f)), 0f, Align.LEFT)))
            }
            else -> { warnings += DocWarning.UNSUPPORTED_OBJECTS; CtrlResult() }
        }
    }

    /**
     * Each side is 6 bytes: type, width index (low nibble) and colour. A missing or zero type
     * means no border.
     */
    private fun parseBorderSide(d: ByteArray, o: Int): Border? {
        val type = d.getOrNull(o)?.toInt()?.and(0xFF) ?: return null
        if (type == 0) return null // NONE = 선 없음
        // The width index maps through BORDER_MM, with 0.12 for unknown indexes, then converts mm
        // to points clamped to 0.25..6, e.g. 0.12 → about 0.34f.
        return Border(
            HwpCommon.BORDER_MM.getOrElse(d[o + 1].toInt() and 0xF) { 0.12f }
                .let { it * 72f / 25.4f }.coerceIn(0.25f, 6f),
            HwpCommon.colorRef(le32(d, o + 2)),
        )
    }

    /**
     * Same lookup as splitByShape for a single position: the last shape starting at or before pos,
     * or DEFAULT for an unknown id.
     */
    private fun charStyleAt(shapes: List<Pair<Int, Int>>, pos: Int): CharStyle {
        var id = shapes.first().second
        for ((p, s) in shapes) { if (p > pos) break; id = s }
        return charShapes.getOrNull(id) ?: CharStyle.DEFAULT
    }
}
