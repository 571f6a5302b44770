package app.docviewer.api

/**
 * Sparse cell store: one growable int/object-array set per row, rows kept in a
 * map. Memory is O(stored cells). Within a row, columns are kept sorted so
 * lookups use a binary search.
 */
internal class SparseCells {
    /**
     * For entries 0 until n, cols rises strictly and vals, styles and formulas share its index.
     */
    private class Row {
        // Parallel arrays, always sorted by col, for the first [n] entries.
        var cols = IntArray(4)
        var vals = arrayOfNulls<Any>(4)      // CellValue
        var styles = IntArray(4)
        var formulas: Array<String?>? = null  // allocated lazily — most sheets have none
        var n = 0
    }
    private val rows = HashMap<Int, Row>()

    var maxRow = -1; private set
    var maxCol = -1; private set
    var count = 0L; private set   // total stored cells

    fun put(r: Int, c: Int, value: CellValue, styleIdx: Int, formula: String?) {
        val row = rows.getOrPut(r) { Row() }
        // The search covers only [0, n) because slots past n are spare; a negative result encodes
        // the insertion point as -(point)-1.
        val idx = java.util.Arrays.binarySearch(row.cols, 0, row.n, c)
        var pos = if (idx >= 0) idx else -idx - 1
        if (idx < 0) {
            // Capacity doubles when full (4, 8, 16…), and every array grows together so indices
            // stay aligned.
            if (row.n == row.cols.size) {
                val ns = row.cols.size * 2
                row.cols = java.util.Arrays.copyOf(row.cols, ns)
                row.vals = java.util.Arrays.copyOf(row.vals, ns)
                row.styles = java.util.Arrays.copyOf(row.styles, ns)
                // Formulas grow only once allocated, keeping their length equal to cols.
                row.formulas = row.formulas?.let { java.util.Arrays.copyOf(it, ns) }
            }
            // The tail shifts right one slot to open pos; with n=3 and pos=1, entries 1..2 move to
            // 2..3.
            System.arraycopy(row.cols, pos, row.cols, pos + 1, row.n - pos)
            System.arraycopy(row.vals, pos, row.vals, pos + 1, row.n - pos)
            System.arraycopy(row.styles, pos, row.styles, pos + 1, row.n - pos)
            row.formulas?.let { System.arraycopy(it, pos, it, pos + 1, row.n - pos) }
            // Count rises only for a new column; overwriting a cell leaves it unchanged.
            row.n++; count++
        }
        row.cols[pos] = c
        row.vals[pos] = value
        row.styles[pos] = styleIdx
        if (formula != null) {
            // Allocated at current capacity so its slots match cols.
            if (row.formulas == null) row.formulas = arrayOfNulls(row.cols.size)
            row.formulas!![pos] = formula
        } else row.formulas?.set(pos, null)
        // The bounds only grow, since nothing here removes cells.
        if (r > maxRow) maxRow = r
        if (c > maxCol) maxCol = c
    }

    private fun find(r: Int, c: Int): Pair<Row, Int>? {
        val row = rows[r] ?: return null
        val i = java.util.Arrays.binarySearch(row.cols, 0, row.n, c)
        return if (i >= 0) row to i else null
    }

    fun value(r: Int, c: Int): CellValue =
        find(r, c)?.let { (row, i) -> row.vals[i] as CellValue } ?: CellValue.Empty

    /**
     * -1 means no stored cell, so there is no style to look up.
     */
    fun styleIndex(r: Int, c: Int): Int = find(r, c)?.let { (row, i) -> row.styles[i] } ?: -1

    fun formula(r: Int, c: Int): String? =
        find(r, c)?.let { (row, i) -> row.formulas?.get(i) }

    /** Records a style for a cell with no value; a cell that already exists is left as is. */
    fun rowStyleOnly(r: Int, c: Int, styleIdx: Int) {
        // The guard keeps an existing cell's value and style.
        if (find(r, c) == null) put(r, c, CellValue.Empty, styleIdx, null)
    }
}
