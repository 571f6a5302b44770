/*
 * Opens a legacy .xls workbook from its compound-file container and turns the BIFF8 record stream
 * into sheet data. open first walks the global records in order, collecting shared strings, fonts,
 * number formats, extended formats, the palette and the sheet list. From these it builds one style
 * table that every sheet shares. Each worksheet is then parsed from its own BOF offset by
 * parseSheet, which fills a sparse cell store and row and column metrics and returns a view that
 * resolves styles and display text on each call. Labels for skipped features go into one ordered
 * set handed to the workbook, and the little-endian helpers return 0 for reads past the end
 * instead of throwing.
 */
package app.docviewer.sheet

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.ExcelNumberFormat
import app.docviewer.api.HAlign
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.api.SheetData
import app.docviewer.api.SparseCells
import app.docviewer.api.VAlign
import app.docviewer.api.Workbook
import app.docviewer.file.Cfb
import app.docviewer.file.CP949

import java.nio.charset.Charset

/**
 * 구버전 97/2000/XP `.xls` — CFB(OLE2) 컨테이너 안의 BIFF8 레코드 스트림.
 *
 * 레코드를 순차로 걸어 필요한 것만 뽑는다.
 *
 * 조건부 서식·차트/그림 개체·VBA는 건너뛰되 잃는 것을 알린다.
 * 암호화된 통합 문서(FILEPASS)와 BIFF5 스트림은 따로 보고한다.
 */
class XlsEngine : DocumentEngine {

    override val formats: Set<DocumentFormat> = setOf(DocumentFormat.XLS)

    override fun open(source: ByteSource, format: DocumentFormat, password: CharArray?, cancel: CancelToken, limits: Limits): OpenedDocument {
        val cfb = Cfb(source, limits)
        // A "Workbook" stream is read as BIFF8. When only a "Book" stream exists, the file is
        // reported as the older BIFF5 layout. When neither exists, the container is reported as
        // corrupted.
        val stream = cfb.read("Workbook")
            ?: cfb.read("Book")?.let { throw DocError.Unsupported("xls_biff5") }
            ?: throw DocError.Corrupted("xls_no_workbook")

        // An ordered set, so each skipped-feature label is reported once, in first-seen order,
        // across the globals and every sheet.
        val unsup = LinkedHashSet<String>()
        // 매크로는 실행하지 않고, 있다는 사실만 알린다.
        if (cfb.find("_VBA_PROJECT_CUR") != null) unsup += "\ub9e4\ud06c\ub85c(\uc2e4\ud589\ud558\uc9c0 \uc54a\uc74c)"

        // ── 1패스: 전역 스트림을 순차로 ──
        var p = 0
        // The stream must begin with a BOF record (0x0809) whose version word is 0x0600, and
        // anything else is rejected here. readRec throws when a record's declared length runs past
        // the end of the stream.
        val bof = readRec(stream, 0) ?: throw DocError.Corrupted("xls_empty")
        if (bof.type != 0x0809) throw DocError.Unsupported("xls_old_biff")
        if (le16(bof.data, 0) != 0x0600) throw DocError.Unsupported("xls_biff_version")  // 5/7 = 구형
        // p is always the offset of the next record header: the 4 header bytes plus the payload.
        p = 4 + bof.data.size

        var date1904 = false
        val sst = ArrayList<String>()
        val numFmts = HashMap<Int, String>()   // 사용자 정의 숫자 형식
        // Raw FONT fields: height is in twentieths of a point, and color is a palette index
        // resolved later through XlsPalette.
        class RawFont(val height: Int, val bold: Boolean, val italic: Boolean, val underline: Int, val strike: Boolean, val color: Int)
        val fonts = ArrayList<RawFont>()
        // Raw XF fields: h and v are 3-bit alignment codes, fillColor is a 7-bit palette index,
        // fillPattern is 6 bits, and border is the four-bit side mask built below.
        class RawXf(val fontIdx: Int, val numFmtId: Int, val h: Int, val wrap: Boolean, val v: Int, val fillColor: Int, val fillPattern: Int, val border: Int)
        val xfs = ArrayList<RawXf>()
        // PALETTE 레코드의 색상표. 레코드가 없으면 null이다.
        var palette: IntArray? = null
        // Sheets are kept in declaration order, and each offset is the absolute position of that
        // sheet's BOF in the same stream.
        val sheetRefs = ArrayList<SheetRef>()

        // Runs until EOF or the end of the stream, and record types not listed are skipped by
        // their length alone.
        loop@ while (true) {
            val r = readRec(stream, p) ?: break
            p += 4 + r.data.size
            when (r.type) {
                0x0085 -> {  // BOUNDSHEET8
                    val offset = le32(r.data, 0)
                    val hidden = byteAt(r.data, 4) and 0x03 != 0   // hsState(숨김/매우 숨김)
                    val type = byteAt(r.data, 5)                    // 0=워크시트, 2=차트
                    val (name, _) = shortString(r.data, 6)
                    sheetRefs += SheetRef(name, offset, hidden, type)
                }
                // The Continue records that directly follow are consumed here and p is moved past
                // them, so the outer loop never sees them. The Cursor then reads strings that span
                // these parts.
                0xFC -> {  // SST — 길면 CONTINUE 레코드로 이어진다
                    val parts = arrayListOf(r.data)
                    while (true) {
                        val c = readRec(stream, p) ?: break
                        if (c.type != 0x003C) break   // Continue가 아니면 SST는 끝났다
                        parts += c.data
                        p += 4 + c.data.size
                    }
                    readSst(parts, sst, cancel)
                }
                // Only the value 1 selects the 1904 date system.
                0x0022 -> date1904 = le16(r.data, 0) == 1  // DATE1904
                // An encrypted workbook stops the open here with the encryption error, before any
                // more records are parsed.
                0x002F -> throw DocError.UnsupportedEncryption("xls_filepass")
                0x0031 -> {  // FONT
                    val d = r.data
                    // A weight word at offset 6 of 700 or more counts as bold. Italic is bit 1 and
                    // strike is bit 3 of the option word at offset 2. For example, options 0x000A
                    // give italic and strike.
                    fonts += RawFont(le16(d, 0), le16(d, 6) >= 700, (le16(d, 2) shr 1) and 1 != 0,
                        byteAt(d, 10), (le16(d, 2) shr 3) and 1 != 0, le16(d, 4))
                }
                0x041E -> {  // FORMAT
                    // Maps a format index to its string, and a later FORMAT record with the same
                    // index replaces the earlier one.
                    numFmts[le16(r.data, 0)] = xlString(listOf(r.data), 2).first
                }
                0x00E0 -> {  // XF
                    val d = r.data
                    // Alignment byte: bits 0–2 give the horizontal code, bit 3 is wrap, and bits
                    // 4–6 give the vertical code. For example, 0x2A gives h 2, wrap on and v 2.
                    val align = byteAt(d, 6)
                    val border = le16(d, 10)   // 네 면 선 스타일(각 4비트): 있으면 1/2/4/8 비트로 붙여 보관한다
                    // Example: border word 0x1021 has nibbles 1, 2, 0 and 1 from the low end, so
                    // bd = 1 or 2 or 8 = 11, which means left, right and bottom.
                    val bd = (if (border and 0xF != 0) 1 else 0) or
                             (if (border shr 4 and 0xF != 0) 2 else 0) or
                             (if (border shr 8 and 0xF != 0) 4 else 0) or
                             (if (border shr 12 and 0xF != 0) 8 else 0)
                    // The fill pattern is the top 6 bits of the 32-bit word at offset 14, and the
                    // fill color is the low 7 bits of the word at offset 18.
                    val fls = le32(d, 14) ushr 26 and 0x3F
                    xfs += RawXf(le16(d, 0), le16(d, 2), align and 7, align shr 3 and 1 != 0,
                        align shr 4 and 7, le16(d, 18) and 0x7F, fls, bd)
                }
                0x0092 -> {  // PALETTE
                    // The entry count is clamped to what the payload holds at four bytes per entry
                    // after the 2-byte count. For example, a count of 56 with a 100-byte payload
                    // yields 24 entries. Each entry packs its first three bytes as 0xRRGGBB.
                    val n = minOf(le16(r.data, 0), (r.data.size - 2) / 4)
                    palette = IntArray(n) { i ->
                        val o = 2 + i * 4
                        (byteAt(r.data, o) shl 16) or (byteAt(r.data, o + 1) shl 8) or byteAt(r.data, o + 2)
                    }
                }
                // EOF ends the globals, and the sheet substreams are reached later through their
                // BOUNDSHEET offsets.
                0x000A -> break@loop   // EOF — 다음은 첫 시트
            }
        }

        // There is one CellStyle per XF, kept in XF order, so a cell's XF index selects its style
        // directly.
        val styles = xfs.map { xf ->
            // 글꼴 색인 4는 쓰이지 않으므로 그 뒤는 하나씩 당긴다
            val f = fonts.getOrNull(if (xf.fontIdx >= 4) xf.fontIdx - 1 else xf.fontIdx)
            // A custom format overrides the built-in one with the same id, and an unknown id falls
            // back to "General".
            val nf = numFmts[xf.numFmtId] ?: ExcelNumberFormat.BUILTIN[xf.numFmtId] ?: "General"
            // 채움 무늬가 단색(1)일 때만 배경색을 쓰고, 그 밖에는 투명이다.
            val bg = if (xf.fillPattern == 1) XlsPalette.color(xf.fillColor, palette) ?: 0 else 0
            CellStyle(
                numFmt = nf,
                bold = f?.bold ?: false, italic = f?.italic ?: false,
                underline = (f?.underline ?: 0) != 0, strike = f?.strike ?: false,
                textColor = f?.let { XlsPalette.color(it.color, palette) } ?: 0xFF000000.toInt(),
                // 글꼴 높이는 1/20 pt 단위다.
                textSize = f?.let { it.height / 20f } ?: 11f,
                fill = bg,
                hAlign = when (xf.h) { 1 -> HAlign.LEFT; 2 -> HAlign.CENTER; 3 -> HAlign.RIGHT;
                    // Code 6 is treated as center and 5 and 7 as justify, while 0 and any unlisted
                    // code give GENERAL.
                    6 -> HAlign.CENTER; 4 -> HAlign.FILL; 5, 7 -> HAlign.JUSTIFY; else -> HAlign.GENERAL },
                wrap = xf.wrap,
                vAlign = when (xf.v) { 0 -> VAlign.TOP; 1 -> VAlign.CENTER; else -> VAlign.BOTTOM },
                // 테두리는 면마다 있음/없음만 남긴다.
                borderLeft = xf.border and 1 != 0, borderRight = xf.border and 2 != 0,
                borderTop = xf.border and 4 != 0, borderBottom = xf.border and 8 != 0,
            )
        }

        // ── 2패스: 시트마다 자기 Bof부터 자기 EOF까지 ──
        val sheets = ArrayList<SheetData>()
        // Chart sheets (type 2) and any other non-zero type add a label instead of a sheet. Hidden
        // sheets are still parsed and keep their flag.
        for (ref in sheetRefs) {
            cancel.check()
            if (ref.type != 0) {  // 차트 시트·매크로 시트는 격자가 아니다
                unsup += if (ref.type == 2) "\ucc28\ud2b8 \uc2dc\ud2b8" else "\ub9e4\ud06c\ub85c \uc2dc\ud2b8"
                continue
            }
            sheets += parseSheet(ref.name, ref.hidden, ref.offset, stream, sst, styles, date1904, cancel, limits, unsup)
        }
        // A workbook whose only sheets are chart or macro sheets is reported as corrupted.
        if (sheets.isEmpty()) throw DocError.Corrupted("xls_no_sheets")

        // Formula cells show the result cached in the file, so this warning is attached to every
        // workbook opened here.
        val warns = linkedSetOf(DocWarning.FORMULA_NOT_RECALCULATED)
        return OpenedDocument.Sheet(format, Workbook(sheets, date1904, warns, unsup))
    }

    private class SheetRef(val name: String, val offset: Int, val hidden: Boolean, val type: Int)

    /**
     * Parses one worksheet from its BOF at offset until its EOF, and adds any skipped-feature
     * labels to unsup.
     */
    private fun parseSheet(name: String, hidden: Boolean, offset: Int, s: ByteArray, sst: List<String>,
                           styles: List<CellStyle>, date1904: Boolean, cancel: CancelToken,
                           limits: Limits, unsup: MutableSet<String>): SheetData {
        val cells = SparseCells()
        val merges = ArrayList<CellRange>()
        val colW = HashMap<Int, Float>(); val hidCols = HashSet<Int>()
        val rowH = HashMap<Int, Float>(); val hidRows = HashSet<Int>()
        /**
         * These defaults apply to every column or row without its own entry, whichever record
         * order sets them.
         */
        var defColW = 64f; var defRowH = 15f
        var p = offset
        // 수식 결과가 문자열이면 뒤따르는 STRING 레코드가 그 값이다 — 이 한 쌍을 놓치면
        // 문자열 수식이 비어 보인다.
        var pendingFormula: Triple<Int, Int, Int>? = null   // r, c, xf
        var pendingFormulaText: String? = null
        var recs = 0
        /**
         * Unlike readRec, a record truncated by the end of the stream ends the sheet quietly
         * instead of throwing.
         */
        while (p >= 0 && p + 4 <= s.size) {
            val type = le16(s, p); val len = le16(s, p + 2)
            if (p + 4 + len > s.size) break
            val d0 = p + 4
            p += 4 + len
            // Cancellation is polled every 20000 records.
            if (++recs % 20000 == 0) cancel.check()
            when (type) {
                0x000A -> break   // EOF
                // The sheet's own BOF has its payload at offset + 4, so any other BOF is a nested
                // substream. skipSubstream resumes right after that substream's matching EOF.
                0x0809 -> if (d0 != offset + 4) { unsup += "\ucc28\ud2b8\u00b7\uadf8\ub9bc \uac1c\uccb4"; p = skipSubstream(s, p) }  // 시트 안의 중첩 Bof(차트 등)는 통째로 건너뛴다
                0x00BD -> {  // MULRK
                    val (r, c0) = rowCol(s, d0)
                    // Each entry is 6 bytes (a 2-byte XF and a 4-byte RK) after the row and first
                    // column, and the record ends with a 2-byte last column. For example, len 18
                    // gives (18 - 6) / 6 = 2 cells.
                    val n = (len - 6) / 6
                    var i = 0
                    while (i < n) {
                        cells.put(r, c0 + i, CellValue.Number(rk(le32(s, d0 + 4 + i * 6 + 2))), le16(s, d0 + 4 + i * 6), null)
                        i++
                    }
                }
                0x00BE -> {  // MULBLANK
                    val (r, c0) = rowCol(s, d0)
                    // Each entry is a 2-byte XF, so len 12 gives 3 styled blank cells.
                    val n = (len - 6) / 2
                    var i = 0
                    while (i < n) {
                        cells.rowStyleOnly(r, c0 + i, le16(s, d0 + 4 + i * 2))
                        i++
                    }
                }
                0x0201 -> {  // BLANK — 빈 칸이지만 셀은 꾸민다
                    val (r, c) = rowCol(s, d0)
                    cells.rowStyleOnly(r, c, le16(s, d0 + 4))
                }
                0x0203 -> {  // NUMBER
                    val (r, c) = rowCol(s, d0)
                    // The value is an 8-byte IEEE double at offset 6.
                    cells.put(r, c, CellValue.Number(Double.fromBits(le64(s, d0 + 6))), le16(s, d0 + 4), null)
                }
                0x0204 -> {  // LABEL
                    val (r, c) = rowCol(s, d0)
                    // The string starts at offset 6, and a record shorter than 6 bytes yields an
                    // empty slice.
                    val str = xlString(listOf(s.copyOfRange(minOf(d0 + 6, d0 + len), d0 + len)), 0).first
                    cells.put(r, c, CellValue.Text(str), le16(s, d0 + 4), null)
                }
                0x0205 -> {  // BOOLERR
                    val (r, c) = rowCol(s, d0)
                    // Byte 6 is the value, and a non-zero byte 7 means byte 6 is an error code
                    // rather than a boolean.
                    val v = byteAt(s, d0 + 6)
                    val isErr = byteAt(s, d0 + 7) != 0
                    cells.put(r, c, if (isErr) CellValue.Error(errCode(v)) else CellValue.Bool(v != 0), le16(s, d0 + 4), null)
                }
                0x0006 -> {  // FORMULA
                    val (r, c) = rowCol(s, d0)
                    val xf = le16(s, d0 + 4)
                    val res = le64(s, d0 + 6)
                    // The expression itself is not decoded: every formula cell gets this fixed
                    // label as its formula text, along with the cached result.
                    val text = "(\uc218\uc2dd)"
                    // The 8-byte result at offset 6 is a double unless its last two bytes are
                    // 0xFFFF. In that case the first byte selects the kind: 0 means the string
                    // arrives in the next STRING record, 1 is a boolean and 2 is an error (both
                    // read from byte 8), and 3 is an empty string.
                    if (le16(s, d0 + 12) == 0xFFFF) {  // 숫자가 아닌 결과 — 종류는 첫 바이트가 정한다
                        when (byteAt(s, d0 + 6)) {
                            0 -> { pendingFormula = Triple(r, c, xf); pendingFormulaText = text }
                            1 -> cells.put(r, c, CellValue.Bool(byteAt(s, d0 + 8) != 0), xf, text)
                            2 -> cells.put(r, c, CellValue.Error(errCode(byteAt(s, d0 + 8))), xf, text)
                            3 -> cells.put(r, c, CellValue.Text(""), xf, text)
                            else -> cells.put(r, c, CellValue.FormulaNoCache, xf, text)
                        }
                    } else cells.put(r, c, CellValue.Number(Double.fromBits(res)), xf, text)
                }
                0x0207 -> {  // STRING — 직전 FORMULA의 문자열 결과
                    // A STRING with no pending formula is ignored. Clearing the pending formula
                    // after use keeps a later STRING from overwriting the cell.
                    pendingFormula?.let { (r, c, xf) ->
                        cells.put(r, c, CellValue.Text(xlString(listOf(s.copyOfRange(d0, d0 + len)), 0).first), xf, pendingFormulaText)
                        pendingFormula = null
                    }
                }
                0x00FD -> {  // LABELSST
                    val (r, c) = rowCol(s, d0)
                    val idx = le32(s, d0 + 6)
                    // An index outside the shared string table yields empty text.
                    cells.put(r, c, CellValue.Text(sst.getOrElse(idx) { "" }), le16(s, d0 + 4), null)
                }
                // Example: a value of 8 gives (8 × 7 + 5) × 0.75 = 45.75.
                0x0055 -> defColW = (le16(s, d0).toFloat() * 7f + 5f) * 0.75f  // DEFCOLWIDTH(글자수→pt 근사)
                0x007D -> {  // COLINFO
                    val first = le16(s, d0); val last = le16(s, d0 + 2)
                    // The width is in 1/256 of a character, so 2048 also gives 45.75. Bit 0 of the
                    // option word marks the range as hidden, and at most 257 columns are filled
                    // per record.
                    val w = (le16(s, d0 + 4) / 256f * 7f + 5f) * 0.75f
                    val opt = le16(s, d0 + 8)
                    for (c in first..minOf(last, first + 256)) { colW[c] = w; if (opt and 1 != 0) hidCols += c }
                }
                0x00E5 -> {  // MERGECELLS
                    // The count is clamped to the 8-byte entries that fit after the 2-byte count.
                    val n = minOf(le16(s, d0), (len - 2) / 8)
                    var i = 0
                    while (i < n) {
                        val o = d0 + 2 + i * 8
                        // Each entry is stored as first row, last row, first column, last column,
                        // and is passed on as first row, first column, last row, last column.
                        merges += CellRange(le16(s, o), le16(s, o + 4), le16(s, o + 2), le16(s, o + 6))
                        i++
                    }
                }
                0x0208 -> {  // ROW
                    val r = le16(s, d0)
                    val h = le16(s, d0 + 6)
                    // When bit 15 is set, no height is stored and the default applies. Otherwise
                    // the low 15 bits are twentieths of a point, so 300 gives 15pt.
                    if (h and 0x8000 == 0) rowH[r] = (h and 0x7FFF) / 20f   // 1/20 pt
                    // Bit 5 of the option word at offset 12 marks the row as hidden.
                    if (le32(s, d0 + 12) and 0x20 != 0) hidRows += r        // 숨김 비트
                }
                0x005D -> unsup += "\ucc28\ud2b8\u00b7\uadf8\ub9bc \uac1c\uccb4"  // OBJ
                0x0225 -> defRowH = le16(s, d0 + 2) / 20f  // DEFAULTROWHEIGHT
                // Conditional formats are not applied, only reported.
                0x01B0, 0x01B1 -> unsup += "\uc870\uac74\ubd80 \uc11c\uc2dd"  // CONDFMT/CF
                0x027E -> {  // RK
                    val (r, c) = rowCol(s, d0)
                    cells.put(r, c, CellValue.Number(rk(le32(s, d0 + 6))), le16(s, d0 + 4), null)
                }
            }
            // The limit is checked after each record, so one MULRK or MULBLANK can add several
            // cells before the throw.
            if (cells.count > limits.maxCells) throw DocError.ResourceLimit("xls_too_many_cells")
        }
        /**
         * The extents also cover merges that reach past the last stored cell. For example, maxRow
         * 9 with a merge ending at row 14 gives 15 rows.
         */
        val rows = maxOf(cells.maxRow + 1, merges.maxOfOrNull { it.r2 + 1 } ?: 0)
        val cols = maxOf(cells.maxCol + 1, merges.maxOfOrNull { it.c2 + 1 } ?: 0)
        return object : SheetData {
            override val name = name
            override val hidden = hidden
            override val rowCount = rows
            override val colCount = cols
            override val merges = merges
            override fun cell(row: Int, col: Int): CellValue = cells.value(row, col)
            override fun formula(row: Int, col: Int): String? = cells.formula(row, col)
            // The style index is resolved against the shared list, and an index outside it gives
            // CellStyle.DEFAULT.
            override fun style(row: Int, col: Int): CellStyle = styles.getOrNull(cells.styleIndex(row, col)) ?: CellStyle.DEFAULT
            override fun columnWidth(col: Int): Float = colW[col] ?: defColW
            override fun rowHeight(row: Int): Float = rowH[row] ?: defRowH
            override fun isColumnHidden(col: Int): Boolean = col in hidCols
            override fun isRowHidden(row: Int): Boolean = row in hidRows
            // Formats the raw value with the cell's number format and the workbook's date system
            // on each call.
            override fun displayText(row: Int, col: Int): String =
                ExcelNumberFormat.format(cell(row, col), style(row, col).numFmt, date1904)
        }
    }

    /**
     * Called with from just past a nested BOF, so depth starts at 1. Each further BOF deepens the
     * depth and each EOF closes one level. Returns the offset after the matching EOF, or an offset
     * at or past the end of the stream when there is none.
     */
    private fun skipSubstream(s: ByteArray, from: Int): Int {
        var p = from; var depth = 1
        while (p + 4 <= s.size && depth > 0) {
            val type = le16(s, p); val len = le16(s, p + 2)
            if (type == 0x0809) depth++
            if (type == 0x000A) depth--
            p += 4 + len
        }
        return p
    }

    /**
     * Unknown error bytes map to "#ERR".
     */
    private fun errCode(v: Int) = when (v) { 0x00 -> "#NULL!"; 0x07 -> "#DIV/0!"; 0x0F -> "#VALUE!";
        0x17 -> "#REF!"; 0x1D -> "#NAME?"; 0x24 -> "#NUM!"; 0x2A -> "#N/A"; else -> "#ERR" }

    /**
     * When bit 1 is set, the value is the signed integer in the upper 30 bits. Otherwise the upper
     * 30 bits form the high word of a double whose low word is zero. Bit 0 divides the result by
     * 100. For example, 402 gives 100.0 and 403 gives 1.0.
     */
    private fun rk(v: Int): Double {
        val d = if (v and 2 != 0) (v shr 2).toDouble()
                else Double.fromBits((v.toLong() and 0xFFFFFFFCL) shl 32)
        return if (v and 1 != 0) d / 100.0 else d
    }

    // ── SST 파서 — 청크를 건너는 커서 ──

    private fun readSst(parts: List<ByteArray>, out: MutableList<String>, cancel: CancelToken) {
        // The unique-string count is at offset 4 and the strings begin at offset 8. Reading stops
        // at that count or when the parts run out, whichever comes first.
        val unique = le32(parts[0], 4)
        val cur = Cursor(parts, 0, 8)
        var i = 0
        while (i < unique && !cur.eof()) {
            if (i % 5000 == 0) cancel.check()
            out += cur.readXlString()
            i++
        }
    }

    private fun xlString(parts: List<ByteArray>, off: Int): Pair<String, Int> {
        // Returns the string and the cursor position where it ended.
        val c = Cursor(parts, 0, off)
        return c.readXlString() to c.pos
    }

    private fun rowCol(s: ByteArray, d0: Int) = le16(s, d0) to le16(s, d0 + 2)

    /**
     * An index outside the array reads as 0.
     */
    private fun byteAt(b: ByteArray, i: Int): Int = if (i in b.indices) b[i].toInt() and 0xFF else 0

    // ── 레코드 스트림 ──

    private class Rec(val type: Int, val data: ByteArray, val pos: Int)

    private fun readRec(stream: ByteArray, at: Int): Rec? {
        /**
         * Fewer than 4 remaining bytes means the end of the stream and returns null. A declared
         * length past the end throws Corrupted.
         */
        if (at + 4 > stream.size) return null
        val type = le16(stream, at); val len = le16(stream, at + 2)
        if (at + 4 + len > stream.size) throw DocError.Corrupted("xls_truncated")
        return Rec(type, stream.copyOfRange(at + 4, at + 4 + len), at)
    }

    /** ShortXLUnicodeString — 시트 이름이 이 형식이다. */
    private fun shortString(d: ByteArray, off: Int): Pair<String, Int> {
        // The returned end offset comes from cch, not from the clamped length. For example, a
        // compressed name with cch 5 ends at off + 7. For a UTF-16 name, the byte count is clamped
        // to the available bytes and rounded down to an even number.
        val cch = byteAt(d, off)
        val grbit = byteAt(d, off + 1)
        val high = grbit and 1 != 0
        val start = minOf(off + 2, d.size)
        val avail = d.size - start
        return if (high) Pair(String(d, start, minOf(cch * 2, avail) and 1.inv(), Charsets.UTF_16LE), off + 2 + cch * 2)
        else Pair(String(d, start, minOf(cch, avail), Charsets.ISO_8859_1), off + 2 + cch)
    }

    /** 청크에 걸친 XLUnicodeString을 읽는 커서 — 압축 구간은 한 바이트를 한 글자로 편다. */
    private class Cursor(val parts: List<ByteArray>, var part: Int, var pos: Int) {
        /**
         * True once the cursor is past the last byte of the last part.
         */
        fun eof() = part >= parts.size || (part == parts.size - 1 && pos >= parts[part].size)

        private fun norm() {
            // Moves past exhausted parts, landing at the start of the next one.
            while (part < parts.size && pos >= parts[part].size) { part++; pos = 0 }
        }

        /**
         * u8 throws Corrupted when no bytes are left, and u16 and u32 are built from it in
         * little-endian order.
         */
        fun u8(): Int { norm(); if (part >= parts.size) throw DocError.Corrupted("xls_sst"); return parts[part][pos++].toInt() and 0xFF }
        fun u16(): Int = u8() or (u8() shl 8)
        fun u32(): Int = u16() or (u16() shl 16)

        /**
         * Stops without error if the parts run out before n bytes are skipped.
         */
        fun skip(n: Int) {
            var k = n
            while (k > 0) {
                norm(); if (part >= parts.size) return
                val a = minOf(k, parts[part].size - pos); pos += a; k -= a
            }
        }

        fun readXlString(): String {
            // The header holds the character count and flags, then a run count if bit 3 is set,
            // then an extension length if bit 2 is set.
            val cch = u16(); val flags = u8()
            val rich = flags and 0x08 != 0; val ext = flags and 0x04 != 0
            val runs = if (rich) u16() else 0
            val extLen = if (ext) u32() else 0
            val sb = StringBuilder(cch)
            var remaining = cch
            var f = flags
            while (remaining > 0) {
                // When the characters continue into the next part, that part begins with a fresh
                // flags byte whose bit 0 sets the character width for the rest of the string. If
                // there is no next part, the string is returned short.
                if (pos >= parts[part].size) { part++; pos = 0; if (part >= parts.size) break; f = u8() }
                val high = f and 1 != 0
                val b = parts[part]
                if (high) {
                    // A two-byte character may not straddle a part boundary, so a lone trailing
                    // byte throws.
                    if (pos + 1 == b.size) throw DocError.Corrupted("xls_sst")
                    while (remaining > 0 && pos + 1 < b.size) { sb.append((b[pos].toInt() and 0xFF or (b[pos + 1].toInt() and 0xFF shl 8)).toChar()); pos += 2; remaining-- }
                } else {
                    while (remaining > 0 && pos < b.size) { sb.append((b[pos].toInt() and 0xFF).toChar()); pos++; remaining-- }
                }
            }
            // Skips the formatting runs (4 bytes each) and the extension bytes so the cursor lands
            // on the next string.
            skip(runs * 4 + extLen)   // 서식 런·확장 데이터
            return sb.toString()
        }
    }

    companion object {
        // CP949 문자셋을 참조해 둔다(직접 쓰이지는 않는다).
        @Suppress("unused")
        private val keepCp949: Charset = CP949

        /**
         * Returns 0 if either byte is out of range, so le32 and le64 reads that run past the end
         * yield zeroed halves.
         */
        fun le16(b: ByteArray, i: Int): Int = if (i + 1 < b.size) (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) else 0
        fun le32(b: ByteArray, i: Int): Int = le16(b, i) or (le16(b, i + 2) shl 16)
        fun le64(b: ByteArray, i: Int): Long = (le32(b, i).toLong() and 0xFFFFFFFFL) or (le32(b, i + 4).toLong() shl 32)
    }
}
