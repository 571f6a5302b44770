/*
 * PDF numeric object that keeps its source text so it can be written back unchanged, with an
 * integer view for offsets, counts and object numbers.
 */
package app.docviewer.edit.pdf

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Plain class: equality is identity. [raw] is the number as written in the file and is written
 * back as is; [long] is its integer part, 0 when the text is no number ("--1").
 */
class PNum(val raw: String) : PObj {
    constructor(v: Long) : this(v.toString())
    constructor(v: Double) : this(fmt(v))

    /**
     * Tries integer parsing first, then decimal parsing, which truncates toward zero: "3.9" gives
     * 3 and "-2.5" gives -2.
     */
    val long: Long = raw.toLongOrNull() ?: raw.toDoubleOrNull()?.toLong() ?: 0L

    companion object {
        /**
         * Plain decimals rounded to 4 places, no exponent, whatever the default locale:
         * 0.50196 gives "0.502", 1e-7 gives "0", 612.0 gives "612". NaN and infinities give "0".
         */
        fun fmt(v: Double): String =
            if (!v.isFinite()) "0"
            else BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
}
