package app.docviewer.api

/** One table row. */
data class TableRow(
    val cells: List<TableCell>,
    val heightPt: Float = 0f,
    val isHeader: Boolean = false,
)
