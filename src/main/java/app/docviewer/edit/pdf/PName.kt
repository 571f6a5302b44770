package app.docviewer.edit.pdf

/**
 * The name without its leading '/', #xx escapes decoded, one char per byte (Latin-1).
 */
data class PName(val name: String) : PObj
