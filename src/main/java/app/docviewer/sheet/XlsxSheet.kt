/*
 * Lazily parses one worksheet's XML from the archive and serves its cells, styles, merges, column
 * and row sizes and hidden flags through the SheetData accessors. Every accessor calls
 * ensureLoaded first, so the single streaming pass in parse runs on first use. That pass walks
 * XmlReader events, keeping the current row, column, type, style and text buffers in local
 * variables, and commits a value to SparseCells when each cell element closes. Shared strings and
 * style records come from the workbook, and unsupported features are added to a set passed in by
 * the caller.
 */
package app.docviewer.sheet

import app.docviewer.api.CancelToken
import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.DocError
import app.docviewer.api.ExcelNumberFormat
import app.docviewer.api.Limits
import app.docviewer.api.SheetData
import app.docviewer.api.SparseCells
import app.docviewer.api.parseCellRef
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader

// 워크시트 XML 하나를 처음 접근할 때 파싱해 셀 값·스타일·병합·열/행 크기와 숨김 정보를 보관한다.
// 지원하지 않는 요소(그림·차트, 조건부 서식)는 unsupported 목록에 기록한다.
class XlsxSheet internal constructor(
    override val name: String,
    private val path: String,
    override val hidden: Boolean,
    private val zip: SafeZip,
    private val shared: List<String>,
    private val styles: XlsxStyles,
    private val cancel: CancelToken,
    private val limits: Limits,
    private val date1904: () -> Boolean,
    private val unsupported: MutableSet<String>,
) : SheetData {

    /**
     * Set only after parse returns, so a parse that throws leaves this false and the next access
     * parses again.
     */
    private var loaded = false
    private val cells = SparseCells()
    private val mergeList = ArrayList<CellRange>()
    private val colWidths = HashMap<Int, Float>()   // pt
    private val hiddenCols = HashSet<Int>()
    private val rowHeights = HashMap<Int, Float>()
    private val hiddenRows = HashSet<Int>()
    /**
     * Defaults used until a sheetFormatPr element overrides them; columnWidth and rowHeight fall
     * back to these.
     */
    private var defaultColW = 64f
    private var defaultRowH = 15f
    private var dimRows = 0
    private var dimCols = 0

    /**
     * Synchronized so that concurrent first accesses run parse only once and see the filled
     * fields.
     */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        val x = zip.readText(path) ?: throw DocError.Corrupted("xlsx_sheet_missing")
        parse(x)
        loaded = true
    }

    // 열 너비 문자단위→pt(기본폰트 7px 가정 근사)
    private fun widthCharsToPt(w: Float): Float = ((w * 7f + 5f).coerceAtLeast(0f)) * 0.75f

    private fun parse(x: String) {
        val p = XmlReader(x)
        var r = -1; var c = -1
        var type: String? = null; var style = 0
        var v: String? = null; var f: String? = null; var inlineAcc = StringBuilder()
        var inIs = false; var inV = false; var inF = false; var hasF=false
        var nextRow = 0; var nextCol = 0
        val vb = StringBuilder(); val fb = StringBuilder()

        while (p.next() != XmlReader.Ev.EOF) {
            when (p.event) {
                XmlReader.Ev.START -> when (p.name) {
                    "sheetFormatPr" -> {
                        // The let returns Unit once the width is set, so baseColWidth is used only
                        // when defaultColWidth is absent or not a number; baseColWidth 8 gives
                        // (8.71 * 7 + 5) * 0.75, about 49.5 pt.
                        p.attr("defaultColWidth")?.toFloatOrNull()?.let { defaultColW = widthCharsToPt(it) }
                            ?: p.attr("baseColWidth")?.toFloatOrNull()?.let { defaultColW = widthCharsToPt(it + 0.71f) }
                        p.attr("defaultRowHeight")?.toFloatOrNull()?.let { defaultRowH = it }
                    }
                    "dimension" -> {
                        p.attr("ref")?.split(':')?.lastOrNull()?.let { parseCellRef(it)?.let { d -> dimRows = d.first+1; dimCols = d.second+1 } }
                    }
                    "c" -> {
                        // A cell without an r attribute takes the column after the previous cell
                        // and keeps the row set by the enclosing row element.
                        val rr = p.attr("r")?.let { parseCellRef(it) }
                        if (rr != null) { r = rr.first; c = rr.second } else c = nextCol
                        nextCol = c + 1
                        type = p.attr("t"); style = p.attr("s")?.toIntOrNull() ?: 0
                        // Per-cell state is cleared here so a value, formula or inline text from
                        // the previous cell cannot carry over.
                        v = null; f = null; hasF=false; inlineAcc.setLength(0); vb.setLength(0); fb.setLength(0)
                    }
                    "f" -> { inF = true; hasF=true; fb.setLength(0) ; 
                        // 공유 수식: 첫 셀만 원문, 나머지는 토큰으로 대체
                        if (p.attr("t") == "shared" && p.attr("ref") == null) fb.append("(공유 수식)")
                    }
                    "v" -> { inV = true; vb.setLength(0) }
                    "is" -> inIs = true
                    "mergeCell" -> {
                        p.attr("ref")?.let {
                            val parts = it.split(':')
                            // A single reference such as B2 uses the same cell for both corners,
                            // giving a one-cell range.
                            val a = parseCellRef(parts[0]); val b = parseCellRef(if (parts.size>1) parts[1] else parts[0])
                            // Corners are ordered with minOf and maxOf, so a reversed reference
                            // like C3:A1 still yields rows 0..2 and columns 0..2.
                            if (a != null && b != null) mergeList += CellRange(minOf(a.first,b.first), minOf(a.second,b.second), maxOf(a.first,b.first), maxOf(a.second,b.second))
                        }
                    }
                    "col" -> {
                        // The attributes are 1-based; min 1 max 3 covers columns 0..2, and a
                        // missing attribute counts as 1.
                        val min1 = (p.attr("min")?.toIntOrNull() ?: 1) - 1
                        // Capping at min1 + 16384 bounds the loop below when max is very large.
                        val max1 = ((p.attr("max")?.toIntOrNull() ?: 1) - 1).coerceAtMost(min1 + 16384)
                        val pt = p.attr("width")?.toFloatOrNull()?.let { widthCharsToPt(it) }
                        val hidden = p.attr("hidden") == "1" || p.attr("hidden") == "true"
                        for (ci in min1..max1) { pt?.let { colWidths[ci] = it }; if (hidden) hiddenCols += ci }
                    }
                    "row" -> {
                        // A row without r follows the previous row; nextCol restarts at 0 so cells
                        // without r begin at column 0.
                        r = p.attr("r")?.toIntOrNull()?.minus(1) ?: nextRow; nextRow = r + 1; nextCol = 0
                        p.attr("ht")?.toFloatOrNull()?.let { rowHeights[r] = it }
                        if (p.attr("hidden") == "1" || p.attr("hidden") == "true") hiddenRows += r
                    }
                    "drawing" -> unsupported += "그림·차트(시트 위 개체)"
                    "conditionalFormatting" -> unsupported += "조건부 서식"
                    "dataValidation" -> {}
                }
                // Text may arrive in several events, so it is appended to every buffer whose
                // element is open, including all text runs inside an inline string.
                XmlReader.Ev.TEXT -> {
                    if (inV) vb.append(p.text)
                    if (inF) fb.append(p.text)
                    if (inIs) inlineAcc.append(p.text)
                }
                XmlReader.Ev.END -> when (p.name) {
                    "f" -> { inF = false; f = fb.toString() }
                    "v" -> { inV = false; v = vb.toString() }
                    "is" -> inIs = false
                    "c" -> {
                        // A cell seen before any row number or cell reference is known has r still
                        // at -1 and is dropped.
                        if (r >= 0 && c >= 0) {
                            // Example: type s with v of 3 yields shared[3], and an index outside
                            // the list falls back as if v were missing; untyped 12.5 becomes
                            // Number(12.5) while untyped abc becomes Text.
                            val value = when (type) {
                                "b" -> if (v != null) CellValue.Bool(v.trim()=="1" || v.trim().equals("true",true)) else if (hasF) CellValue.FormulaNoCache else CellValue.Empty
                                "str" -> if (v != null) CellValue.Text(v) else if (hasF) CellValue.FormulaNoCache else CellValue.Empty
                                "inlineStr" -> CellValue.Text(inlineAcc.toString())
                                "e" -> if (v != null) CellValue.Error(v) else CellValue.FormulaNoCache
                                "d" -> if (v != null) CellValue.Text(v) else CellValue.Empty
                                "s" -> v?.trim()?.toIntOrNull()?.let { idx -> shared.getOrNull(idx)?.let { CellValue.Text(it) } } ?: (if (hasF) CellValue.FormulaNoCache else CellValue.Empty)
                                else -> if (v != null && !v.isBlank()) v.trim().toDoubleOrNull()?.let { CellValue.Number(it) } ?: CellValue.Text(v) else if (hasF) CellValue.FormulaNoCache else CellValue.Empty
                            }
                            // Only cells with a value, a non-zero style or a formula are stored; a
                            // formula element with no text is stored as an empty string.
                            if (value != CellValue.Empty || style != 0 || hasF) cells.put(r, c, value, style, if (hasF) (f ?: "") else null)
                            if (cells.count > limits.maxCells) throw DocError.ResourceLimit("xlsx_too_many_cells")
                            // Cancellation is polled whenever the stored count is a multiple of
                            // 20000, which also happens while it is still zero.
                            if (cells.count % 20000 == 0L) cancel.check()
                        }
                    }
                    "rPh" -> {}
                }
                XmlReader.Ev.EOF -> {}
            }
        }
    }

    /**
     * Merged ranges can reach past the last stored cell; a merge A1:A5 on an otherwise empty sheet
     * gives five rows.
     */
    override val rowCount: Int get() { ensureLoaded(); return maxOf(cells.maxRow+1, mergeList.maxOfOrNull{it.r2+1} ?: 0) }
    override val colCount: Int get() { ensureLoaded(); return maxOf(cells.maxCol+1, mergeList.maxOfOrNull{it.c2+1} ?: 0) }
    override val merges: List<CellRange> get() { ensureLoaded(); return mergeList }
    override fun cell(row: Int, col: Int): CellValue { ensureLoaded(); return cells.value(row, col) }
    override fun formula(row: Int, col: Int): String? { ensureLoaded(); return cells.formula(row, col) }
    /**
     * A style index outside the workbook's style list falls back to CellStyle.DEFAULT.
     */
    override fun style(row: Int, col: Int): CellStyle { ensureLoaded(); return styles.xfs.getOrNull(cells.styleIndex(row, col)) ?: CellStyle.DEFAULT }
    override fun columnWidth(col: Int): Float { ensureLoaded(); return colWidths[col] ?: defaultColW }
    override fun rowHeight(row: Int): Float { ensureLoaded(); return rowHeights[row] ?: defaultRowH }
    override fun isColumnHidden(col: Int): Boolean { ensureLoaded(); return col in hiddenCols }
    override fun isRowHidden(row: Int): Boolean { ensureLoaded(); return row in hiddenRows }

    /**
     * The date system is read through the lambda on each call, so the formatting follows the
     * workbook's current 1904 setting.
     */
    override fun displayText(row: Int, col: Int): String = ExcelNumberFormat.format(cell(row,col), style(row,col).numFmt, date1904())
}
