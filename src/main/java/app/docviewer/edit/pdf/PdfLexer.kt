/*
 * Parses PDF objects from a byte array by moving one shared cursor, p, which every method reads
 * and advances. obj looks at the first non-whitespace byte and hands off to the reader for names,
 * literal strings, hex strings, arrays, dictionaries or streams, recursing for nested values with
 * a depth counter. A stream's length comes from its dictionary's Length entry, and the optional
 * resolveLength callback is asked when that entry is an indirect reference. If that length is
 * unusable, the reader scans forward for endstream instead. objHeader reads an "N G obj" header so
 * that a caller can then call obj for the body.
 */
package app.docviewer.edit.pdf

import java.io.ByteArrayOutputStream

/** Spec-level PDF object lexer/parser over a raw byte window. */
class PdfLexer(val b: ByteArray, var p: Int, private val resolveLength: ((PRef) -> Int?)? = null) {
    /**
     * PDF whitespace is NUL, tab, LF, form feed, CR and space.
     */
    private fun ws(c: Int) = c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32
    private fun delim(c: Int) = "()<>[]{}/%".indexOf(c.toChar()) >= 0

    /**
     * A '%' comment runs up to, but not including, the next LF or CR, which the next pass of the
     * loop then consumes as whitespace.
     */
    fun skipWs() {
        while (p < b.size) {
            val c = b[p].toInt() and 0xFF
            if (ws(c)) p++
            else if (c == '%'.code) while (p < b.size && b[p] != 0x0A.toByte() && b[p] != 0x0D.toByte()) p++
            else break
        }
    }

    /** Skips whitespace, then checks whether [k] follows at [p] and terminates as a keyword. */
    fun peekKeyword(k: String): Boolean {
        skipWs()
        if (p + k.length > b.size) return false
        for (i in k.indices) if (b[p + i].toInt() != k[i].code) return false
        val e = p + k.length
        // The keyword must end at end of input, whitespace or a delimiter, so "obj" does not match
        // "objx"; p is not moved past it, and callers add its length themselves.
        return e >= b.size || ws(b[e].toInt() and 0xFF) || delim(b[e].toInt() and 0xFF)
    }

    /**
     * Returns an empty string and leaves p unchanged when p is at a delimiter, whitespace or end
     * of input.
     */
    private fun regular(): String {
        val s = p
        while (p < b.size) {
            val c = b[p].toInt() and 0xFF
            if (ws(c) || delim(c)) break
            p++
        }
        return String(b, s, p - s, Charsets.ISO_8859_1)
    }

    fun obj(depth: Int = 0): PObj {
        // Nesting deeper than 200 levels raises PdfEditException instead of overflowing the stack.
        if (depth > 200) throw PdfEditException("PDF 구조가 너무 깊습니다.")
        skipWs()
        if (p >= b.size) throw PdfEditException("PDF 가 중간에 끝납니다.")
        val c = b[p].toInt() and 0xFF
        return when {
            c == '/'.code -> { p++; PName(decodeName(regular())) }
            c == '('.code -> literal()
            c == '<'.code && p + 1 < b.size && b[p + 1].toInt() == '<'.code -> dictOrStream(depth)
            c == '<'.code -> hexStr()
            c == '['.code -> {
                p++; val a = PArr()
                // An unterminated array ends at end of input and returns the items read so far.
                while (true) { skipWs(); if (p >= b.size) break; if (b[p].toInt() == ']'.code) { p++; break }; a.items.add(obj(depth + 1)) }
                a
            }
            else -> {
                val t = regular()
                // A stray delimiter such as ')' gives an empty token, so one byte is skipped and
                // PNull is returned, which keeps the cursor moving.
                if (t.isEmpty()) { p++; PNull }
                else when (t) {
                    "null" -> PNull
                    "true" -> PBool(true)
                    "false" -> PBool(false)
                    else -> if (isNumber(t)) {
                        // For "12 0 R", an unsigned integer triggers a lookahead for a generation
                        // integer and R; if that pattern fails, p is rewound so that "[12 0]"
                        // still yields two numbers.
                        val save = p
                        if (t.all { it.isDigit() }) {
                            skipWs(); val g = regular()
                            if (g.isNotEmpty() && g.all { it.isDigit() }) {
                                skipWs()
                                // R must itself be followed by whitespace, a delimiter or end of
                                // input, so "12 0 RG" is not read as a reference.
                                if (p < b.size && b[p].toInt() == 'R'.code &&
                                    (p + 1 >= b.size || ws(b[p + 1].toInt() and 0xFF) || delim(b[p + 1].toInt() and 0xFF))
                                ) { p++; return PRef(t.toInt(), g.toInt()) }
                            }
                            p = save
                        }
                        PNum(t)
                    } else PName("#kw:$t")   // keyword seen where a value expected → treat as token
                }
            }
        }
    }

    /**
     * Loose test that accepts any mix of digits, dots and signs containing at least one digit,
     * such as "-.5" or "+3".
     */
    private fun isNumber(s: String) = s.isNotEmpty() && s.all { it.isDigit() || it == '.' || it == '-' || it == '+' } && s.any { it.isDigit() }

    /**
     * Decodes #xx escapes, so "A#20B" becomes "A B"; a '#' that is not followed by two hex digits
     * is kept literally.
     */
    private fun decodeName(s: String): String {
        if (!s.contains('#')) return s
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val h = if (s[i] == '#' && i + 2 < s.length + 1 && i + 3 <= s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
            if (h != null) { out.write(h); i += 3 } else { out.write(s[i].code); i++ }
        }
        // ISO_8859_1 maps each byte to one char, so PdfWriter can turn the name back into the same
        // bytes.
        return String(out.toByteArray(), Charsets.ISO_8859_1)
    }

    private fun literal(): PStr {
        p++ // (
        val out = ByteArrayOutputStream()
        // depth counts unescaped parentheses, so balanced inner pairs stay in the string and only
        // the ')' that brings depth to zero ends it.
        var depth = 1
        while (p < b.size) {
            val c = b[p].toInt() and 0xFF; p++
            when (c) {
                '('.code -> { depth++; out.write(c) }
                ')'.code -> { depth--; if (depth == 0) break; out.write(c) }
                '\\'.code -> {
                    if (p >= b.size) break
                    // A backslash before LF writes nothing, and one before CR also swallows a
                    // following LF; an unknown escape writes the escaped character alone.
                    val e = b[p].toInt() and 0xFF; p++
                    when (e) {
                        'n'.code -> out.write(10); 'r'.code -> out.write(13); 't'.code -> out.write(9)
                        'b'.code -> out.write(8); 'f'.code -> out.write(12)
                        '\n'.code -> {}; '\r'.code -> { if (p < b.size && b[p] == 0x0A.toByte()) p++ }
                        else -> if (e in '0'.code..'7'.code) {
                            // Octal escapes take up to three digits, so "\101" gives 65; "\777" is
                            // 511, and only its low 8 bits (255) are kept.
                            var v = e - '0'.code; var k = 0
                            while (k < 2 && p < b.size && b[p] in '0'.code..'7'.code) { v = v * 8 + (b[p] - '0'.code); p++; k++ }
                            out.write(v and 0xFF)
                        } else out.write(e)
                    }
                }
                else -> out.write(c)
            }
        }
        return PStr(out.toByteArray())
    }

    /**
     * Keeps only letters and digits up to '>', dropping whitespace; an odd count is padded with
     * '0', so "<ABC>" gives bytes AB C0.
     */
    private fun hexStr(): PStr {
        p++ // <
        val sb = StringBuilder()
        while (p < b.size && b[p].toInt() != '>'.code) {
            val ch = b[p].toInt().toChar()
            if (ch.isLetterOrDigit()) sb.append(ch)
            p++
        }
        p++ // >
        if (sb.length % 2 == 1) sb.append('0')
        val bytes = ByteArray(sb.length / 2) { sb.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return PStr(bytes, hex = true)
    }

    private fun dictOrStream(depth: Int): PObj {
        p += 2 // <<
        val d = PDict()
        while (true) {
            skipWs()
            if (p >= b.size) break
            if (b[p].toInt() == '>'.code && p + 1 < b.size && b[p + 1].toInt() == '>'.code) { p += 2; break }
            // A key that does not parse as a name is discarded, and the next object is then read
            // as a candidate key.
            val k = obj(depth + 1) as? PName ?: continue
            d.set(k.name, obj(depth + 1))
        }
        // If no stream keyword follows, p returns to just after '>>'.
        val save = p
        skipWs()
        if (peekKeyword("stream")) {
            // After "stream", the end of line may be CR LF, LF alone or CR alone.
            p += 6
            if (p < b.size && b[p].toInt() == '\r'.code) p++
            if (p < b.size && b[p].toInt() == '\n'.code) p++
            val start = p
            // Null when Length is absent, of another type, or a reference that the callback cannot
            // resolve.
            val len = when (val l = d["Length"]) {
                is PNum -> l.long.toInt()
                is PRef -> resolveLength?.invoke(l)
                else -> null
            }
            val end = when {
                // The declared length is used only when it stays inside the buffer and "endstream"
                // follows after optional CR, LF or spaces; otherwise the data is scanned.
                len != null && len >= 0 && start + len <= b.size && endstreamAt(start + len) -> start + len
                else -> findEndstream(start)
            }
            p = end
            skipWs(); if (peekKeyword("endstream")) p += 9
            // copyOfRange gives the stream its own copy of the data bytes.
            return PStream(d, b.copyOfRange(start, end))
        }
        p = save
        return d
    }

    private fun endstreamAt(i: Int): Boolean {
        var j = i
        while (j < b.size && (b[j] == 13.toByte() || b[j] == 10.toByte() || b[j] == 32.toByte())) j++
        return j + 9 <= b.size && String(b, j, 9, Charsets.ISO_8859_1) == "endstream"
    }

    /**
     * Finds the first "endstream" at or after start, then steps back over one LF and then one CR,
     * so data ending "...\r\nendstream" stops before the CR; it throws when none is found.
     */
    private fun findEndstream(start: Int): Int {
        val k = "endstream".toByteArray()
        outer@ for (i in start..(b.size - k.size)) {
            for (j in k.indices) if (b[i + j] != k[j]) continue@outer
            var e = i
            if (e > start && b[e - 1] == 0x0A.toByte()) e--
            if (e > start && b[e - 1] == 0x0D.toByte()) e--
            return e
        }
        throw PdfEditException("PDF 스트림이 손상되었습니다.")
    }

    /** Read `N G obj` header at cursor; returns (num, gen) or null. */
    fun objHeader(): Pair<Int, Int>? {
        // On failure, p is not restored and stays where reading stopped.
        skipWs(); val n = regular(); skipWs(); val g = regular(); skipWs()
        if (n.toIntOrNull() != null && g.toIntOrNull() != null && peekKeyword("obj")) { p += 3; return n.toInt() to g.toInt() }
        return null
    }
}
