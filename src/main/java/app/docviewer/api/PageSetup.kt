package app.docviewer.api

import kotlin.ranges.coerceAtLeast

/**
 * Page geometry. All values in points (1/72 inch).
 */
data class PageSetup(
    val widthPt: Float = 595.3f,            // A4 portrait default
    val heightPt: Float = 841.9f,
    val marginTop: Float = 56.7f,           // 2 cm
    val marginBottom: Float = 42.5f,        // 1.5 cm
    val marginLeft: Float = 85f,            // 3 cm
    val marginRight: Float = 85f,
    val headerDistance: Float = 42.5f,
    val footerDistance: Float = 42.5f,
    val columns: Int = 1,                   // number of text columns
    val columnGap: Float = 0f,              // gap between columns
) {
    /**
     * Floored at 36pt (half an inch) so oversized margins never give zero or negative space, e.g.
     * 595.3 - 300 - 300 = -4.7 becomes 36.
     */
    val contentWidth: Float get() = (widthPt - marginLeft - marginRight).coerceAtLeast(36f)
    val contentHeight: Float get() = (heightPt - marginTop - marginBottom).coerceAtLeast(36f)
}
