package app.docviewer.api

/** 0-based column index → A, B, …, Z, AA, AB … */
fun columnName(col: Int): String {
    val sb = StringBuilder()
    // Shifted to 1-based because these letters have no zero digit: col 27 gives n=28, then B, then
    // A, so "AB".
    var n = col + 1
    // Letters come out least significant first, hence the reverse.
    while (n > 0) { val m = (n - 1) % 26; sb.append(('A' + m)); n = (n - 1) / 26 }
    return sb.reverse().toString()
}

/** 0-based (row, col) → "A1" style address. */
fun cellAddress(row: Int, col: Int): String = "${columnName(col)}${row + 1}"

/** Parse a reference like "B3" (optionally with $ signs) into (row, col) 0-based,
 *  or null if it isn't a plain single-cell reference. */
fun parseCellRef(ref: String): Pair<Int, Int>? {
    // Dropping the $ signs makes "$B$3" parse the same as "B3".
    val s = ref.replace("$", "")
    var i = 0
    var col = 0
    while (i < s.length && s[i].isLetter()) {
        // Letters count 1..26, so "AB" is 1*26+2=28, which becomes col 27 below.
        col = col * 26 + (s[i].uppercaseChar() - 'A' + 1)
        i++
    }
    // A reference with no letters or no digits is rejected.
    if (i == 0 || i == s.length) return null
    val row = s.substring(i).toIntOrNull() ?: return null
    // Converted to 0-based, so "B3" gives (2, 1).
    return (row - 1) to (col - 1)
}
