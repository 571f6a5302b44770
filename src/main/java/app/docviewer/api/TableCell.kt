package app.docviewer.api

/** A single cell's content — a list of [Block]s. */
data class TableCell(
    val blocks: List<Block>,
    /** Starting column of the cell. */
    val col: Int,
    val colSpan: Int = 1,
    val rowSpan: Int = 1,
    val background: Int = 0,
    val borderTop: Border? = Border.THIN,
    val borderBottom: Border? = Border.THIN,
    val borderLeft: Border? = Border.THIN,
    val borderRight: Border? = Border.THIN,
    val paddingPt: Float = 2f,
    val verticalAlign: VAlign = VAlign.TOP,
)
