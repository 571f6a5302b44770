/*
 * Holds one border/fill entry: four optional sides and a fill value.
 */
package app.docviewer.hwp

import app.docviewer.api.Border

data class HwpBorderFill(
    val left: Border?, val right: Border?, val top: Border?, val bottom: Border?, val fill: Int)
