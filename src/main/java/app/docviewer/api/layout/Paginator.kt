package app.docviewer.api.layout

import app.docviewer.api.HfChange
import app.docviewer.api.Section

/** Whether [ch] is a wide glyph: CJK, Hangul or a fullwidth form. */
fun isWide(ch: Char): Boolean {
    val c = ch.code
    // A single UTF-16 unit is checked, so characters outside the Basic Multilingual Plane are
    // never counted as wide.
    return c in 0x1100..0x11FF    // Hangul Jamo
        || c in 0x2E80..0x9FFF    // CJK Radicals + Unified Ideographs
        || c in 0xAC00..0xD7A3    // Hangul Syllables
        || c in 0xF900..0xFAFF    // CJK Compatibility Ideographs
        || c in 0xFF00..0xFF60    // Fullwidth Forms
        || c in 0x3130..0x318F    // Hangul Compatibility Jamo
}

/** Stricter variant of [isWide]: CJK ideographs and kana only, without Hangul
 *  and fullwidth forms. */
internal fun isIdeographic(ch: Char): Boolean {
    val c = ch.code
    // Hangul Compatibility Jamo lie inside 0x2E80..0x9FFF, so they are excluded here explicitly.
    return (c in 0x2E80..0x9FFF && c !in 0x3130..0x318F) // CJK Radicals + Unified Ideographs
        || c in 0xF900..0xFAFF                              // CJK Compatibility Ideographs
}

/** Return a copy of this section with its header (or footer) changed as [h] describes.
 *  Apply 1 sets the even-page variant, apply 2 sets the main one while even pages keep
 *  their previous content, anything else sets the main one and clears the variants.
 *  The first-page variant is cleared in every case. */
internal fun Section.with(h: HfChange): Section = if (h.header) when (h.apply) {
    1 -> copy(headerEven = h.blocks, headerFirst = null)
    // Even pages keep their existing variant, or else the old main header, which is read before
    // this copy replaces it.
    2 -> copy(header = h.blocks, headerEven = headerEven ?: header, headerFirst = null)
    else -> copy(header = h.blocks, headerFirst = null, headerEven = null)
} else when (h.apply) {
    1 -> copy(footerEven = h.blocks, footerFirst = null)
    2 -> copy(footer = h.blocks, footerEven = footerEven ?: footer, footerFirst = null)
    else -> copy(footer = h.blocks, footerFirst = null, footerEven = null)
}
