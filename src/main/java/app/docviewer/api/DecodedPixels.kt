package app.docviewer.api

/**
 * Decoded pixels as a plain ARGB grid.
 */
class DecodedPixels(
    /** Pixel width. */
    val width: Int,
    /** Pixel height. */
    val height: Int,
    /** ARGB pixel values. */
    val argb: IntArray,
)
