/*
 * Declares text metrics that depend on a CharStyle: a string's advance, plus the style's ascent
 * and descent.
 */
package app.docviewer.api.layout

import app.docviewer.api.CharStyle

interface TextMeasurer {
    fun advance(text: String, style: CharStyle): Float
    fun ascent(style: CharStyle): Float
    fun descent(style: CharStyle): Float
}
