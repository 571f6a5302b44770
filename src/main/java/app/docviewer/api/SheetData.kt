package app.docviewer.api

/** A single worksheet. */
interface SheetData {
    val name: String
    val rowCount: Int
    val colCount: Int
    val merges: List<CellRange>
    /** True when the sheet is marked hidden. */
    val hidden: Boolean get() = false

    /**
     * Returns a non-null CellValue for every position, so empty cells need a value of their own.
     */
    fun cell(row: Int, col: Int): CellValue
    /** The cell's formula if it has one, else null. */
    fun formula(row: Int, col: Int): String? = null
    /** Resolved style for that cell. */
    fun style(row: Int, col: Int): CellStyle = CellStyle.DEFAULT
    /** Column width in points (Excel-ish default ~8.43 chars ≈ 64pt). */
    fun columnWidth(col: Int): Float = 64f
    /** Row height in points (Excel default ≈ 15pt). */
    fun rowHeight(row: Int): Float = 15f

    /** Whether a column is user-hidden — collapses to zero width. */
    fun isColumnHidden(col: Int): Boolean = false
    /** Whether a row is user-hidden — collapses to zero height. */
    fun isRowHidden(row: Int): Boolean = false

    /** Display string for a cell (number formatting applied). */
    fun displayText(row: Int, col: Int): String
}
