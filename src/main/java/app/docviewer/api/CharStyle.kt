/*
 * Immutable run style whose defaults are plain 10 pt opaque black text at normal width and
 * spacing, with no background and no font family.
 */
package app.docviewer.api

/** Resolved character style of a run. Colours are ARGB; a [background] of 0 means none. */
data class CharStyle(
    val sizePt: Float = 10f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val color: Int = 0xFF000000.toInt(),
    val background: Int = 0,
    val superscript: Boolean = false,
    val subscript: Boolean = false,
    /** Glyph width in percent of the normal width. */
    val widthPercent: Int = 100,
    /** Extra letter spacing in percent of the font size. */
    val spacingPercent: Int = 0,
    val fontFamily: String? = null,
) {
    companion object {
        /**
         * Same as the constructor called with no arguments, shared because the class is immutable.
         */
        val DEFAULT = CharStyle()
    }
}
