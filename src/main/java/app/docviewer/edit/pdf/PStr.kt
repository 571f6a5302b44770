/*
 * PDF string object holding raw bytes, with a factory that picks single-byte or marked UTF-16BE
 * text.
 */
package app.docviewer.edit.pdf

/**
 * Plain class: equality is identity. [hex] strings are written back as <..>.
 */
class PStr(val bytes: ByteArray, val hex: Boolean = false) : PObj {
    companion object {
        /** ASCII as is; anything else as UTF-16BE after the FE FF mark. */
        fun text(s: String): PStr =
            if (s.all { it.code < 0x80 }) PStr(s.toByteArray(Charsets.ISO_8859_1))
            else PStr(byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + s.toByteArray(Charsets.UTF_16BE))
    }
}
