package app.docviewer.edit.pdf

/**
 * Data class, so two references to the same object compare equal.
 */
data class PRef(val num: Int, val gen: Int) : PObj
