package app.docviewer.hwp

import app.docviewer.api.Block
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import app.docviewer.hwp
import app.docviewer.openDoc
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class Hwp5Test {

    @Test
    fun `hwp paragraphs open with their char shapes`() {
        val o = openDoc("a.hwp", hwp("alpha beta gamma" to listOf(0 to 0, 11 to 1), "second" to listOf(0 to 0)))
        assertEquals(DocumentFormat.HWP, o.format)
        val d = (o as OpenedDocument.Flow).document
        assertEquals("alpha beta gamma\nsecond\n", d.plainText())
        val runs = (d.sections[0].blocks[0] as Block.Paragraph).inlines.map { it as Inline.Text }
        assertEquals(listOf("alpha beta " to false, "gamma" to true), runs.map { it.text to it.style.bold })
    }

    @Test
    fun `password and distribution hwp are refused`() {
        assertThrows<DocError.UnsupportedEncryption> { openDoc("a.hwp", hwp("x" to listOf(0 to 0), props = 2)) }
        assertThrows<DocError.DrmProtected> { openDoc("a.hwp", hwp("x" to listOf(0 to 0), props = 4)) }
    }
}
