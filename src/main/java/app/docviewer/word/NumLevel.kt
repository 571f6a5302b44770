/*
 * Holds one numbering level's format, text, start value, indents and run properties.
 */
package app.docviewer.word

internal class NumLevel(
    val fmt: String, val text: String, val start: Int,
    val left: Float?, val hanging: Float?, val rp: RunProps,
)
