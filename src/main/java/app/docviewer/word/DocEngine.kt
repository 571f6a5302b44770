/*
 * Opens binary Word files: reads the WordDocument stream from the compound container and checks
 * its header. A header flag picks the table stream, and both streams plus the optional Data stream
 * go to DocParser. The parser's sections, images and warnings become the returned flow document.
 */
package app.docviewer.word

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.file.Cfb

/** The .doc format (binary Word): an OLE2/CFB container with a FIB. */
class DocEngine : DocumentEngine {
    override val formats = setOf(DocumentFormat.DOC)

    override fun open(source: ByteSource, format: DocumentFormat, password: CharArray?,
                      cancel: CancelToken, limits: Limits): OpenedDocument {
        val cfb = Cfb(source, limits)
        val wd = cfb.read("WordDocument") ?: throw DocError.Corrupted("doc_no_worddocument")
        // A stream under 154 bytes, or one whose first little-endian word is not 0xA5EC, is
        // refused; 0xA5DC is reported as unsupported rather than corrupt.
        if (wd.size < 154 || u16(wd, 0) != 0xA5EC) {
            if (u16(wd, 0) == 0xA5DC) throw DocError.Unsupported("doc_word6")
            throw DocError.Corrupted("doc_bad_fib")
        }
        val flags = u16(wd, 10)
        if (flags and 0x0100 != 0) throw DocError.UnsupportedEncryption("doc_encrypted")
        // Bit 0x0200 of the flags word decides which of the two table streams is read.
        val tbl = cfb.read(if (flags and 0x0200 != 0) "1Table" else "0Table")
            ?: throw DocError.Corrupted("doc_no_table")
        val data = cfb.read("Data")
        val parser = DocParser(wd, tbl, data, cancel)
        val sections = parser.parse()
        val images = ImageProvider { id -> parser.images[id] }
        return OpenedDocument.Flow(format, FlowDocument(sections, images, parser.warnings))
    }

    companion object {
        /**
         * Little-endian reads that return 0 instead of throwing when any needed byte lies outside
         * the array, e.g. bytes EC A5 at i give 0xA5EC.
         */
        fun u16(b: ByteArray, i: Int): Int =
            if (i < 0 || i + 1 >= b.size) 0 else (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

        /**
         * Sign-extends the 16-bit value, so 0xFFFF becomes -1.
         */
        fun s16(b: ByteArray, i: Int): Int = u16(b, i).toShort().toInt()

        /**
         * A high byte of 0x80 or more yields a negative Int.
         */
        fun u32(b: ByteArray, i: Int): Int =
            if (i < 0 || i + 3 >= b.size) 0 else u16(b, i) or (u16(b, i + 2) shl 16)
    }
}
