package app.docviewer.api.layout

/** A positioned drawing primitive on a laid-out page. Pure data. */
sealed class DrawOp {
    data class Text(val x: Float, val baseline: Float, val text: String, val style: app.docviewer.api.CharStyle, val width: Float) : DrawOp() {
        /**
         * Text reports its baseline as y, not a top edge as the other ops do.
         */
        override val y: Float
            get() = baseline

        /**
         * Only the position moves; the text, style and measured width stay unchanged.
         */
        override fun shift(dx: Float, dy: Float): Text = copy(x = x + dx, baseline = baseline + dy)
    }

    data class Rect(val x: Float, override val y: Float, val w: Float, val h: Float, val fill: Int) : DrawOp() {
        override fun shift(dx: Float, dy: Float): Rect = copy(x = x + dx, y = y + dy)
    }

    data class Line(val x1: Float, override val y: Float, val x2: Float, val y2: Float, val width: Float, val color: Int) : DrawOp() {
        /**
         * Both endpoints move by the same offset, which keeps length and angle; y is the first
         * endpoint's vertical coordinate.
         */
        override fun shift(dx: Float, dy: Float): Line = copy(x1 = x1 + dx, y = y + dy, x2 = x2 + dx, y2 = y2 + dy)
    }

    /** An embedded image, identified by [imageId]. */
    data class Image(val x: Float, override val y: Float, val w: Float, val h: Float, val imageId: String) : DrawOp() {
        override fun shift(dx: Float, dy: Float): Image = copy(x = x + dx, y = y + dy)
    }

    data class Placeholder(val x: Float, override val y: Float, val w: Float, val h: Float, val label: String) : DrawOp() {
        override fun shift(dx: Float, dy: Float): Placeholder = copy(x = x + dx, y = y + dy)
    }

    /** Vertical position of the op; for [Text] that's the baseline. */
    abstract val y: Float

    /** Translate this op by (dx, dy). */
    abstract fun shift(dx: Float, dy: Float): DrawOp
}
