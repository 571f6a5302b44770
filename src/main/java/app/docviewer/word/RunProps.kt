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
    val bg: Int? = null,
    val font: String? = null,
    val sup: Boolean? = null,
    val sub: Boolean? = null,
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
        bg ?: base.bg,
        font ?: base.font,
        sup ?: base.sup,
        sub ?: base.sub,
        hidden ?: base.hidden,
    )

    /**
     * Resolves every unset field to a fixed default: size 10sp, black text, transparent
     * background, all flags false. The font stays null when unset. A RunProps with only bold =
     * true gives bold, black, 10sp text.
     */
    fun toStyle(): CharStyle = CharStyle(
        sizeSp = size ?: 10f,
        bold = bold ?: false,
        italic = italic ?: false,
        underline = underline ?: false,
        strikethrough = strike ?: false,
        color = color ?: Color.BLACK,
        backgroundColor = bg ?: Color.TRANSPARENT,
        fontFamily = font,
        superscript = sup ?: false,
        subscript = sub ?: false,
    )
}
