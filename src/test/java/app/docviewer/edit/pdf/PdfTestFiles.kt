/*
 * Writes a small two-page PDF by hand and derives encrypted variants of it with PDFBox. plain
 * numbers seven objects from 1 in list order, records each object's byte offset, and writes a
 * classic xref table and trailer. encrypted reloads that output and saves it protected.
 * aes128KeyLengthInCryptFilter patches the AES output in place. pageTexts reads each page's text
 * back.
 */
package app.docviewer.edit.pdf

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream

/** PDFs built in code for the edit/pdf tests. */
object PdfTestFiles {
    const val USER = "user"
    const val OWNER = "owner"
    /** The font key of both pages: "Café" as a name with a Latin-1 escape. */
    const val FONT = "Caf\u00e9"

    /**
     * Two pages of 600 x 800 (MediaBox inherited from the page tree); the second has /Rotate 90.
     * [first] is added to the first page's dictionary.
     */
    fun plain(first: String = ""): ByteArray {
        // rotate is inserted right after the Parent reference, so it must start with a space;
        // plain also passes its extra first-page text through it.
        fun page(rotate: String, contents: Int) =
            "<< /Type /Page /Parent 2 0 R$rotate /Resources << /Font << /Caf#E9 7 0 R >> >> /Contents $contents 0 R >>"
        // /Length counts the characters between the stream and endstream lines; the content is
        // ASCII, so characters equal bytes.
        fun content(text: String) = "BT /Caf#E9 12 Tf 72 700 Td ($text) Tj ET".let { "<< /Length ${it.length} >>\nstream\n$it\nendstream" }
        // List order fixes object numbers: 1 catalog, 2 page tree, 3 and 4 pages, 5 and 6
        // contents, 7 font, matching the references written inside them.
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 600 800] >>",
            page(first, 5), page(" /Rotate 90", 6),
            content("Page one"), content("Page two"),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = ByteArrayOutputStream()
        out.ascii("%PDF-1.4\n")
        // out.size() taken before an object is written is that object's byte offset, which its
        // xref entry needs.
        val offsets = objs.mapIndexed { i, o -> out.size().also { out.ascii("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        // Entry 0 heads the free list; each entry is 10 + 1 + 5 + 1 + 1 + 2 = 20 bytes, which is
        // why lines end in \r\n.
        out.ascii("xref\n0 ${objs.size + 1}\n0000000000 65535 f\r\n")
        for (o in offsets) out.ascii("${o.toString().padStart(10, '0')} 00000 n\r\n")
        // startxref carries the offset of the xref keyword, captured before the table was written.
        out.ascii("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /** [plain] protected by PDFBox with [USER] and [OWNER]; 128 bits is RC4 unless [aes]. */
    fun encrypted(bits: Int, aes: Boolean): ByteArray = Loader.loadPDF(plain()).use { doc ->
        doc.protect(StandardProtectionPolicy(OWNER, USER, AccessPermission()).apply {
            encryptionKeyLength = bits; isPreferAES = aes
        })
        // The document is saved while still open inside use, which closes it afterwards.
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /**
     * [encrypted] AES-128 (V 4) without the top /Length, its crypt filter's /Length in bytes as
     * Acrobat writes it. The edits keep every byte offset.
     */
    fun aes128KeyLengthInCryptFilter(): ByteArray {
        val s = String(encrypted(128, aes = true), Charsets.ISO_8859_1)
        // The first "/Length 128" after the /Filter /Standard entry is taken as the top-level one;
        // the next match after it is the crypt filter's.
        val top = s.indexOf("/Length 128", s.indexOf("/Filter /Standard"))
        val cf = s.indexOf("/Length 128", top + 1)
        // ISO-8859-1 maps each byte to one character and back, so binary stream bytes survive the
        // string edit. Each replacement is 11 characters, the length of "/Length 128".
        return s.replaceRange(cf, cf + 11, "/Length 16 ").replaceRange(top, top + 11, " ".repeat(11)).toByteArray(Charsets.ISO_8859_1)
    }

    /** The text of each page as PDFBox reads it, whitespace dropped (the rotated page breaks lines). */
    fun pageTexts(pdf: ByteArray): List<String> = Loader.loadPDF(pdf).use { doc ->
        (1..doc.numberOfPages).map { n -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc).filterNot { it.isWhitespace() } }
    }
}
