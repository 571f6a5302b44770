package app.docviewer.api

/**
 * Line spacing as specified by the document.
 */
data class LineSpacing(val kind: Kind, val value: Float) {
    /**
     * A single Float serves every kind, so [kind] decides how [value] is read.
     */
    enum class Kind { PERCENT, PERCENT_OF_FONT, FIXED, AT_LEAST }
}
