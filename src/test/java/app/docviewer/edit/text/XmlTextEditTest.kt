package app.docviewer.edit.text

import app.docviewer.docx
import app.docviewer.edit.EditException
import app.docviewer.hwpx
import app.docviewer.plainText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class XmlTextEditTest {
    private fun edit(bytes: ByteArray, format: String, name: String): String {
        val ed = TextEditor.open(bytes, format)
        assertEquals(listOf("keep this", "change abc here"), ed.paragraphs().map { it.text })
        return plainText(name, ed.apply(mapOf(1 to "change aXc here"))).trim()
    }

    @Test
    fun `docx word changed inside a run`() {
        assertEquals("keep this\nchange aXc here", edit(docx("keep this", "change abc here"), "DOCX", "a.docx"))
    }

    @Test
    fun `hwpx word changed inside a run`() {
        assertEquals("keep this\nchange aXc here", edit(hwpx("keep this", "change abc here"), "HWPX", "a.hwpx"))
    }

    @Test
    fun `object mark and unknown formats are refused`() {
        val ed = TextEditor.open(docx("one"), "DOCX")
        assertThrows<TextEditException> { ed.apply(mapOf(0 to "o\uFFFCne")) }
        assertThrows<EditException> { TextEditor.open(docx("one"), "XLSX") }
    }
}
