package app.docviewer.api

/** Vertical alignment of a cell's content. */
enum class VAlign {
    /**
     * Default vertical alignment for a TableCell when none is given.
     */
    TOP,
    CENTER,
    BOTTOM,
}
