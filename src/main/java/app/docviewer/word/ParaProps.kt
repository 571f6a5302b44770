package app.docviewer.word

import app.docviewer.api.Align
import app.docviewer.api.LineSpacing
import app.docviewer.api.ParaStyle

/** Paragraph properties; null means unset. A negative [first] is a hanging indent. */
internal data class ParaProps(
    val align: Align? = null,
    val before: Float? = null,
    val after: Float? = null,
    val line: LineSpacing? = null,
    val left: Float? = null,
    val right: Float? = null,
    val first: Float? = null,
    val keepNext: Boolean? = null,
    val keepLines: Boolean? = null,
    val pageBreakBefore: Boolean? = null,
    val numId: String? = null,
    val ilvl: Int? = null,
) {
    /** Overlay: every non-null field of [this] wins over [base]. */
    infix fun over(base: ParaProps) = ParaProps(
        align ?: base.align,
        before ?: base.before,
        after ?: base.after,
        line ?: base.line,
        left ?: base.left,
        right ?: base.right,
        first ?: base.first,
        keepNext ?: base.keepNext,
        keepLines ?: base.keepLines,
        pageBreakBefore ?: base.pageBreakBefore,
        numId ?: base.numId,
        ilvl ?: base.ilvl,
    )

    /**
     * Resolves every unset field to a fixed default: left aligned, no indents or spacing, 100 %
     * line spacing, no page-break or keep flags.
     */
    fun toStyle(): ParaStyle = ParaStyle(
        align = align ?: Align.LEFT,
        indentLeft = left ?: 0f,
        indentRight = right ?: 0f,
        firstLine = first ?: 0f,
        spaceBefore = before ?: 0f,
        spaceAfter = after ?: 0f,
        lineSpacing = line ?: LineSpacing(LineSpacing.Kind.PERCENT, 100f),
        pageBreakBefore = pageBreakBefore ?: false,
        keepWithNext = keepNext ?: false,
    )
}
