/*
 * Mutable holder of three lists with no logic of its own; callers fill them and may replace cells
 * and cellBlocks, since both are var.
 */
package app.docviewer.word

import app.docviewer.api.Block
import app.docviewer.api.TableCell

class TableBuilder {
    /**
     * Each finished row keeps its cells together with the raw PAPX bytes of its row-marker
     * paragraph.
     */
    val rows = ArrayList<Pair<List<TableCell>, ByteArray>>()
    var cells = ArrayList<TableCell>()
    var cellBlocks = ArrayList<Block>()
}
