/*
 * Immutable record of a cell's style. Fields after fill default to general alignment, bottom
 * alignment, no wrapping and no borders, so callers set only what a format gives.
 */
package app.docviewer.api

/** Resolved style of a sheet cell. Colours are ARGB; a [fill] of 0 means none. */
data class CellStyle(
    val numFmt: String,
    val bold: Boolean,
    val italic: Boolean,
    val underline: Boolean,
    val strike: Boolean,
    val textColor: Int,
    /** Font size in points. */
    val textSize: Float,
    val fill: Int,
    val hAlign: HAlign = HAlign.GENERAL,
    val vAlign: VAlign = VAlign.BOTTOM,
    val wrap: Boolean = false,
    val borderLeft: Boolean = false,
    val borderRight: Boolean = false,
    val borderTop: Boolean = false,
    val borderBottom: Boolean = false,
) {
    companion object {
        /**
         * Opaque black 11 pt text with no fill and the "General" number format.
         */
        val DEFAULT = CellStyle("General", false, false, false, false, 0xFF000000.toInt(), 11f, 0)
    }
}
