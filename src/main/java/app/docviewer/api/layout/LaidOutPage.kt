package app.docviewer.api.layout

/** A fully laid-out page. */
class LaidOutPage(val index: Int, val widthPt: Float, val heightPt: Float, val ops: List<DrawOp>) {
    /** Concatenated text of this page's text ops, computed once on first access. */
    val text: String by lazy { ops.filterIsInstance<DrawOp.Text>().joinToString("") { it.text } }
}
