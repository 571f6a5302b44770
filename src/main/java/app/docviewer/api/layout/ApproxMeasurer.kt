package app.docviewer.api.layout

/** Approximate [TextMeasurer] built from fixed per-glyph widths. */
object ApproxMeasurer : TextMeasurer {
    override fun advance(text: String, style: app.docviewer.api.CharStyle): Float {
        var w = 0f
        for (ch in text) {
            w += when {
                ch == ' ' -> 0.28f
                // Wide glyphs (CJK, Hangul, fullwidth forms) count as a full em.
                isWide(ch) -> 1.0f
                ch.isUpperCase() -> 0.65f
                else -> 0.52f
            }
        }
        // Widths are in em. For example, "Ab" at 10pt with 100% width and 10% spacing gives
        // 1.17*10 + 2*10*0.1 = 13.7pt.
        return w * style.sizePt * style.widthPercent / 100f +
            text.length * style.sizePt * style.spacingPercent / 100f
    }

    override fun ascent(style: app.docviewer.api.CharStyle): Float = style.sizePt * 0.88f
    override fun descent(style: app.docviewer.api.CharStyle): Float = style.sizePt * 0.24f
}
