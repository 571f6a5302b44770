/*
 * Serializes a PObj tree to PDF syntax by recursing into arrays, dictionaries and streams. Names
 * and strings are escaped in forms that PdfLexer decodes. Every write recomputes a stream's Length
 * from its data size, and bytes wraps write to return a byte array in one call.
 */
package app.docviewer.edit.pdf

import java.io.ByteArrayOutputStream

object PdfWriter {
    fun write(o: PObj, out: ByteArrayOutputStream) {
        when (o) {
            PNull -> out.ascii("null")
            is PBool -> out.ascii(if (o.v) "true" else "false")
            is PNum -> out.ascii(o.raw)
            is PName -> {
                out.write('/'.code)
                for (b in o.name.toByteArray(Charsets.ISO_8859_1)) {
                    val c = b.toInt() and 0xFF
                    // Bytes outside printable ASCII, '#' and the delimiters are written as #XX, so
                    // a space becomes "#20", which decodeName turns back into a space.
                    if (c in 0x21..0x7E && c != '#'.code && "()<>[]{}/%".indexOf(c.toChar()) < 0) out.write(c)
                    else out.ascii("#%02X".format(c))
                }
            }
            is PStr -> {
                if (o.hex) { out.write('<'.code); for (b in o.bytes) out.ascii("%02X".format(b.toInt() and 0xFF)); out.write('>'.code) }
                else {
                    out.write('('.code)
                    // Parentheses and backslash are escaped, LF and CR are written as \n and \r,
                    // and every other byte is written raw.
                    for (b in o.bytes) {
                        val c = b.toInt() and 0xFF
                        when (c) {
                            '('.code, ')'.code, '\\'.code -> { out.write('\\'.code); out.write(c) }
                            '\n'.code -> out.ascii("\\n"); '\r'.code -> out.ascii("\\r")
                            else -> out.write(c)
                        }
                    }
                    out.write(')'.code)
                }
            }
            is PArr -> { out.write('['.code); o.items.forEachIndexed { i, x -> if (i > 0) out.write(' '.code); write(x, out) }; out.write(']'.code) }
            is PDict -> {
                out.ascii("<<")
                // Each entry is followed by a space, giving output such as "<</Type /Page >>".
                for ((k, v) in o.map) { write(PName(k), out); out.write(' '.code); write(v, out); out.write(' '.code) }
                out.ascii(">>")
            }
            is PRef -> out.ascii("${o.num} ${o.gen} R")
            is PStream -> {
                // Length is set on the result of copy() to the current byte count, so a stale or
                // indirect Length in the stored dictionary does not reach the output.
                val d = o.dict.copy().also { it["Length"] = num(o.data.size) }
                // The LF after "stream" matches what the lexer skips, and the LF before
                // "endstream" is not counted in Length.
                write(d, out); out.ascii("\nstream\n"); out.write(o.data); out.ascii("\nendstream")
            }
        }
    }

    fun bytes(o: PObj): ByteArray = ByteArrayOutputStream().also { write(o, it) }.toByteArray()
}
