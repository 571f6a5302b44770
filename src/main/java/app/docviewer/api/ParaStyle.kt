package app.docviewer.api

/**
 * Per-paragraph style: alignment, indents, spacing and page-break behaviour.
 */
data class ParaStyle(
    val align: Align = Align.LEFT,
    val indentLeft: Float = 0f,
    val indentRight: Float = 0f,
    val firstLine: Float = 0f,
    val spaceBefore: Float = 0f,
    val spaceAfter: Float = 0f,
    val lineSpacing: LineSpacing = LineSpacing(LineSpacing.Kind.PERCENT, 100f),
    /** Start a new page before this paragraph. */
    val pageBreakBefore: Boolean = false,
    /** Keep this paragraph on the same page as the following one. */
    val keepWithNext: Boolean = false,
) {
    companion object {
        /**
         * One shared all-default instance; every field is a val, so variants come from copy()
         * instead.
         */
        val DEFAULT = ParaStyle()
    }
}
