package app.docviewer.word

import android.graphics.Color
import app.docviewer.api.CharStyle

/** Character properties. */
internal data class RunProps(
    val size: Float? = null,
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: Boolean? = null,
    val strike: Boolean? = null,
    val color: Int? = null,
    val highlight: Int? = null,
    val font: String? = null,
    val superscript: Boolean? = null,
    val subscript: Boolean? = null,
    val hidden: Boolean? = null,
) {
    /** Overlay: every non-null field of [this] wins over [base]. */
    infix fun over(base: RunProps) = RunProps(
        size ?: base.size,
        bold ?: base.bold,
        italic ?: base.italic,
        underline ?: base.underline,
        strike ?: base.strike,
        color ?: base.color,
        highlight ?: base.highlight,
        font ?: base.font,
        superscript ?: base.superscript,
        subscript ?: base.subscript,
        hidden ?: base.hidden,
    )

    /**
     * Resolves every unset field to a fixed default: size 10pt, black text, transparent
     * background, all flags false. The font stays null when unset. A RunProps with only bold =
     * true gives bold, black, 10pt text.
     */
    fun toStyle(): CharStyle = CharStyle(
        sizePt = size ?: 10f,
        bold = bold ?: false,
        italic = italic ?: false,
        underline = underline ?: false,
        strike = strike ?: false,
        color = color ?: Color.BLACK,
        background = highlight ?: Color.TRANSPARENT,
        fontFamily = font,
        superscript = superscript ?: false,
        subscript = subscript ?: false,
    )
}
