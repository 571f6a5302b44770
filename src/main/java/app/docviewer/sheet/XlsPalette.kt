/*
 * Maps a BIFF color index to an opaque ARGB int: indices 0 to 7 come from a fixed list, later ones
 * from a workbook's own palette when one is given, otherwise from DEFAULT, and anything out of
 * range gives null.
 */
package app.docviewer.sheet

/** BIFF8 기본 56색 팔레트 (인덱스 8부터). 0~7은 고정 8색, 64은 자동(시스템 색) = null */
object XlsPalette {
    private val DEFAULT = intArrayOf(
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333
    )

    /**
     * The custom palette, if not null, is read with the same offset as DEFAULT. Its entries
     * override DEFAULT only for indices it actually covers.
     */
    fun color(idx: Int, custom: IntArray?): Int? {
        // Indices 0 to 7 ignore custom entirely, so a workbook palette can never change them.
        if (idx in 0..7) return intArrayOf(0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00,
            0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF)[idx] or 0xFF000000.toInt()
        // Example: idx 10 gives i = 2. DEFAULT holds 56 entries, so idx 64 gives i = 56 and falls
        // through to null unless custom has at least 57 entries. A negative idx also ends in null.
        val i = idx - 8
        // OR-ing with 0xFF000000 sets the top byte, so every returned color has full alpha.
        if (custom != null && i in custom.indices) return custom[i] or 0xFF000000.toInt()
        if (i in DEFAULT.indices) return DEFAULT[i] or 0xFF000000.toInt()
        return null
    }
}
