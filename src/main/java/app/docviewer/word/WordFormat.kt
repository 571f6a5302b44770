/*
 * Numbering and colour helpers: list counters in a named format, hex colour strings and highlight
 * names as opaque ARGB. Enclosed-circle numbers 1 to 20 map onto consecutive code points from
 * U+2460, so 21 and above fall back to decimal.
 */
package app.docviewer.word

/**
 * A list counter in a numbering format: "upperRoman" gives IV for 4, "lowerLetter" gives aa for
 * 27, "ganada" gives 가, 나, 다 … Unknown formats, and counters below 1 in the non-decimal ones,
 * come out as decimal.
 */
internal fun formatNumber(n: Int, fmt: String): String = when (fmt) {
    "none" -> ""
    "bullet" -> "•"
    "decimalZero" -> if (n in 0..9) "0$n" else n.toString()
    "upperRoman" -> if (n > 0) roman(n) else n.toString()
    "lowerRoman" -> if (n > 0) roman(n).lowercase() else n.toString()
    "upperLetter" -> if (n > 0) ('A' + (n - 1) % 26).toString().repeat((n - 1) / 26 + 1) else n.toString()
    "lowerLetter" -> if (n > 0) ('a' + (n - 1) % 26).toString().repeat((n - 1) / 26 + 1) else n.toString()
    "decimalEnclosedCircle" -> if (n in 1..20) ('\u2460' + (n - 1)).toString() else n.toString()
    "ganada" -> if (n > 0) GANADA[(n - 1) % GANADA.length].toString() else n.toString()
    "chosung" -> if (n > 0) CHOSUNG[(n - 1) % CHOSUNG.length].toString() else n.toString()
    else -> n.toString()
}

/**
 * Both cycles have 14 entries, so counter 15 wraps back to the first.
 */
private const val GANADA = "가나다라마바사아자차카타파하"
private const val CHOSUNG = "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ"

/**
 * Greedy conversion that always takes the largest value that fits: 1994 gives M, CM, XC, IV, which
 * is MCMXCIV. Values of 4000 and above just repeat M.
 */
private fun roman(n: Int): String {
    val sb = StringBuilder()
    var v = n
    for ((value, digits) in ROMAN) while (v >= value) { sb.append(digits); v -= value }
    return sb.toString()
}

/**
 * Must stay ordered from largest to smallest for the greedy loop; the subtractive pairs prevent
 * runs such as IIII.
 */
private val ROMAN = listOf(
    1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C", 90 to "XC",
    50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I",
)

/** "RRGGBB" to an opaque ARGB colour; "auto", null or anything else gives null. */
internal fun parseHexColor(s: String?): Int? =
    if (s != null && s.length == 6 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
        /**
         * Six hex digits fill the low 24 bits, so or-ing in full alpha gives an opaque colour:
         * "FF0000" gives 0xFFFF0000.
         */
        0xFF000000.toInt() or s.toInt(16)
    else null

/** The 16 highlight colours of w:highlight, by name, as opaque ARGB. */
internal val HIGHLIGHT: Map<String, Int> = mapOf(
    "black" to 0x000000, "blue" to 0x0000FF, "cyan" to 0x00FFFF, "green" to 0x00FF00,
    "magenta" to 0xFF00FF, "red" to 0xFF0000, "yellow" to 0xFFFF00, "white" to 0xFFFFFF,
    "darkBlue" to 0x000080, "darkCyan" to 0x008080, "darkGreen" to 0x008000,
    "darkMagenta" to 0x800080, "darkRed" to 0x800000, "darkYellow" to 0x808000,
    "darkGray" to 0x808080, "lightGray" to 0xC0C0C0,
).mapValues { 0xFF000000.toInt() or it.value }
