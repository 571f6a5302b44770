/*
 * Models document content as a sealed set of block kinds, so a when over Block can cover every
 * kind without an else branch.
 */
package app.docviewer.api

sealed class Block {
    data class Paragraph(val inlines: List<Inline>, val style: ParaStyle = ParaStyle.DEFAULT) : Block()

    data class Table(
        val rows: List<TableRow>,
        val columnWidths: List<Float>,
        val indentLeft: Float = 0f,
        val align: Align = Align.LEFT,
    ) : Block()

    /**
     * Sizes are in points, and the picture is referenced by imageId, not stored here.
     */
    data class Image(val imageId: String, val widthPt: Float, val heightPt: Float, val align: Align = Align.LEFT) : Block()
    object PageBreak : Block()
    data class Notice(val text: String) : Block()
}
