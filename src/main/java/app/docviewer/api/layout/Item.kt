package app.docviewer.api.layout

/** One pagination unit: a height with the draw ops placed in it. */
internal class Item(
    val height: Float,
    val ops: List<DrawOp>,
    val breakBefore: Boolean = false,
    val keepWithNext: Boolean = false,
) {
    /**
     * This is mutable, so it can be set after the item is built, unlike the other fields.
     */
    var block: Int = -1 // -1 until assigned
}
