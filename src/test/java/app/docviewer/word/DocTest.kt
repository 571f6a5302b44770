package app.docviewer.word

import app.docviewer.api.Block
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import app.docviewer.api.layout.ApproxMeasurer
import app.docviewer.api.layout.Paginator
import app.docviewer.BOLD_CHPX
import app.docviewer.doc
import app.docviewer.openDoc
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocTest {

    private fun paras(bytes: ByteArray) =
        (openDoc("a.doc", bytes) as OpenedDocument.Flow).document.sections.single().blocks.map { it as Block.Paragraph }

    @Test
    fun `doc 8-bit text opens with cp1252 quotes and run bold`() {
        val o = openDoc("a.doc", doc(listOf("He said \u201Chi\u201D", "Second line"), chpx = mapOf(1 to BOLD_CHPX)))
        assertEquals(DocumentFormat.DOC, o.format)
        val d = (o as OpenedDocument.Flow).document
        assertEquals("He said \u201Chi\u201D\nSecond line\n", d.plainText())
        val bold = d.sections.single().blocks.map { b -> (b as Block.Paragraph).inlines.map { (it as Inline.Text).style.bold }.distinct() }
        assertEquals(listOf(listOf(false), listOf(true)), bold)
    }

    @Test
    fun `sprms 0x2405-0x2407 are keep lines, keep with next and page break before`() {
        val p = paras(doc(listOf("one", "two"),
            papx = mapOf(0 to byteArrayOf(0x05, 0x24, 1), 1 to byteArrayOf(0x06, 0x24, 1, 0x07, 0x24, 1))))
        assertEquals(listOf(false to false, true to true), p.map { it.style.keepWithNext to it.style.pageBreakBefore })
    }

    @Test
    fun `a section mark ends its section without a page of its own`() {
        val d = (openDoc("a.doc", doc(listOf("first", "second"), sects = setOf(0))) as OpenedDocument.Flow).document
        assertEquals(2, Paginator(ApproxMeasurer).paginate(d).size)
    }
}
