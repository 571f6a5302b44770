/*
 * Border line with a width in points and an ARGB color; NONE is null, meaning no border.
 */
package app.docviewer.api

data class Border(val widthPt: Float = 0.5f, val color: Int = 0xFF000000.toInt()) { // ARGB
    companion object { val NONE: Border? = null; val THIN = Border() }
}
