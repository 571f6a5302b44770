/*
 * Holds a decoded reflow document and flattens it to plain text by walking each section's body
 * blocks and then its notes, recursing into table cells.
 */
package app.docviewer.api

/** A decoded reflow document. */
class FlowDocument(
    val sections: List<Section>,
    val images: ImageProvider,
    val warnings: Set<DocWarning>,
    val metadata: Map<String, String> = emptyMap(),
) {
    /** Flattened, read-order plain text, including each section's notes. */
    fun plainText(): String = buildString {
        for (section in sections) {
            appendBlocks(this, section.blocks)
            // Notes are written right after their own section's body, and their keys are dropped.
            for ((_, blocks) in section.notes) appendBlocks(this, blocks)
        }
    }

    private fun appendBlocks(sb: StringBuilder, blocks: List<Block>) {
        // Nested tables flatten row by row and then cell by cell; block kinds not matched here add
        // nothing.
        for (b in blocks) when (b) {
            is Block.Paragraph -> {
                for (il in b.inlines) when (il) {
                    is Inline.Text -> sb.append(il.text)
                    is Inline.Tab -> sb.append('\t')
                    is Inline.LineBreak -> sb.append('\n')
                    is Inline.Placeholder -> sb.append('[').append(il.label).append(']')
                    else -> {}
                }
                // Every paragraph ends with a newline, so an empty paragraph gives a blank line.
                sb.append('\n')
            }
            is Block.Table -> for (row in b.rows) for (cell in row.cells) appendBlocks(sb, cell.blocks)
            is Block.Notice -> sb.append(b.text).append('\n')
            else -> {}
        }
    }
}
