/*
 * Adds highlight, ink and free-text note annotations to PdfTestFiles PDFs with PdfAnnotator, saves
 * them, and reads them back with both PdfDocument and PDFBox. The first test checks several
 * things: saving appends an incremental update, each annotation's /P points to its page, and
 * rectangles on a /Rotate 90 page are turned into page space. The other tests check clipping of a
 * crop box to the media box, and the user messages when load refuses encrypted or non-PDF input.
 */
package app.docviewer.edit.pdf

import app.docviewer.edit.pdf.PdfAnnotator.Highlight
import app.docviewer.edit.pdf.PdfAnnotator.Ink
import app.docviewer.edit.pdf.PdfAnnotator.Note
import app.docviewer.edit.pdf.PdfAnnotator.Pt
import app.docviewer.edit.pdf.PdfAnnotator.Rgb
import org.apache.pdfbox.Loader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PdfAnnotatorTest {

    @Test
    fun annotatesUnrotatedAndRotatedPageAsIncrementalUpdate() {
        val original = PdfTestFiles.plain()
        val doc = PdfDocument.load(original)
        assertEquals(listOf(0, 90), doc.pages.map { it.rotate })
        // 0xFFFFFF00 is opaque yellow as a packed ARGB int.
        val yellow = Rgb.of(0xFFFFFF00.toInt())
        PdfAnnotator.apply(doc, (0..1).flatMap { p ->
            listOf(
                Highlight(p, listOf(floatArrayOf(70f, 90f, 200f, 110f)), yellow),
                Ink(p, listOf(listOf(Pt(10f, 10f), Pt(50f, 40f))), Rgb.of(0xFF0000FF.toInt()), 2f),
                Note(p, floatArrayOf(100f, 100f, 180f, 140f), "메모", 2, 2, ByteArray(16) { 0x7F }),
            )
        })
        val saved = doc.save()
        // An incremental update only appends, so the first original.size bytes of the saved file
        // must equal the original.
        assertEquals(original.toList(), saved.copyOf(original.size).toList())

        val back = PdfDocument.load(saved)
        for (page in back.pages) {
            // Each page dictionary is reread from the saved file, and every Annots reference is
            // resolved to its annotation dictionary.
            val annots = ((back.get(page.ref.num) as PDict)["Annots"] as PArr).items.map { back.get((it as PRef).num) as PDict }
            assertEquals(listOf("Highlight", "Ink", "FreeText"), annots.map { (it["Subtype"] as PName).name })
            annots.forEach { assertEquals(page.ref, it["P"]) }
        }
        // The highlight on the rotated page lies along the page's y axis: display x runs up from y0 = 0.
        val rotated = back.pages[1]
        val rect = (((back.get(rotated.ref.num) as PDict)["Annots"] as PArr).items[0] as PRef)
            .let { ((back.get(it.num) as PDict)["Rect"] as PArr).items.map { n -> (n as PNum).raw } }
        // Display rect (70, 90)-(200, 110) on the 90-degree page becomes page x 90 to 110 and page
        // y 70 to 200: display x maps to page y, and display y to page x.
        assertEquals(listOf("90", "70", "110", "200"), rect)
        // PDFBox also finds three annotations on each page, so the appended update is readable
        // outside the project's own parser.
        Loader.loadPDF(saved).use { pd -> assertEquals(listOf(3, 3), pd.pages.map { it.annotations.size }) }
    }

    @Test
    fun cropBoxPastTheMediaBoxIsClippedToIt() {
        val doc = PdfDocument.load(PdfTestFiles.plain(" /MediaBox [0 0 500 700] /CropBox [0 0 500 900]"))
        PdfAnnotator.apply(doc, listOf(Highlight(0, listOf(floatArrayOf(20f, 30f, 120f, 50f)), Rgb.of(0xFFFFFF00.toInt()))))
        val annot = doc.get((((doc.get(doc.pages[0].ref.num) as PDict)["Annots"] as PArr).items[0] as PRef).num) as PDict
        // The crop box is clipped to 0 0 500 700, so display y 30 to 50 measured from the top
        // becomes page y 700 - 50 = 650 to 700 - 30 = 670, while x stays 20 to 120.
        assertEquals(listOf("20", "650", "120", "670"), (annot["Rect"] as PArr).items.map { (it as PNum).raw })
        val apart = PdfDocument.load(PdfTestFiles.plain(" /MediaBox [0 0 500 700] /CropBox [600 0 800 700]")).pages[0]
        // A crop box lying wholly outside the media box falls back to the whole media box.
        assertEquals(listOf(0.0, 0.0, 500.0, 700.0), apart.cropBox.toList())
    }

    @Test
    fun loadRefusesEncryptedFile() {
        val e = assertThrows<PdfEditException> { PdfDocument.load(PdfTestFiles.encrypted(128, aes = false)) }
        // Encrypted input is refused at load time, with this user-facing message.
        assertEquals("암호가 걸린 PDF는 편집할 수 없습니다.", e.userMessage)
    }

    @Test
    fun loadRefusesNonPdf() {
        val e = assertThrows<PdfEditException> { PdfDocument.load("hello".toByteArray()) }
        assertEquals("PDF 파일이 아닙니다.", e.userMessage)
    }
}
