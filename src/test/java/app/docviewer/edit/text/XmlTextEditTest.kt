/*
 * Edits DOCX and HWPX packages with TextEditor and reads the result back. edit opens a
 * two-paragraph document, checks its paragraph list, replaces one word inside paragraph 1's run,
 * and returns the reopened plain text. The HWPX table test runs two editing rounds on paragraphs
 * inside and around a table, then parses the saved section XML to prove it is still well-formed.
 * The last test checks what is refused.
 */
package app.docviewer.edit.text

import app.docviewer.docx
import app.docviewer.edit.EditException
import app.docviewer.hwpx
import app.docviewer.plainText
import app.docviewer.zip
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class XmlTextEditTest {
    private fun edit(bytes: ByteArray, format: String, name: String): String {
        val ed = TextEditor.open(bytes, format)
        assertEquals(listOf("keep this", "change abc here"), ed.paragraphs().map { it.text })
        // trim drops the newline that plainText puts after the last paragraph.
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
    fun `hwpx second edit of a table paragraph and its last cell stays well-formed`() {
        // A lineseg array follows each paragraph's runs, both in the cells and in the outer
        // paragraph.
        val lines = "<hp:linesegarray><hp:lineseg textpos=\"0\"/></hp:linesegarray>"
        fun cell(t: String) = "<hp:tc><hp:subList><hp:p><hp:run><hp:t>$t</hp:t></hp:run>$lines</hp:p></hp:subList></hp:tc>"
        val section = """<hs:sec xmlns:hs="http://www.hancom.co.kr/hwpml/2011/section" """ +
            """xmlns:hp="http://www.hancom.co.kr/hwpml/2011/paragraph"><hp:p><hp:run><hp:t>before</hp:t>""" +
            """<hp:tbl><hp:tr>${cell("a")}${cell("b")}</hp:tr></hp:tbl></hp:run>$lines</hp:p></hs:sec>"""
        val bytes = zip("mimetype" to "application/hwp+zip",
            "Contents/header.xml" to """<hh:head xmlns:hh="http://www.hancom.co.kr/hwpml/2011/head"/>""",
            "Contents/section0.xml" to section)
        // Paragraph 2 is the outer paragraph holding "before"; the table's cell paragraphs are
        // numbered ahead of it.
        val first = TextEditor.open(bytes, "HWPX").apply(mapOf(2 to "BEFORE"))
        val ed = TextEditor.open(first, "HWPX")
        assertEquals(listOf("a", "b", "BEFORE"), ed.paragraphs().map { it.text })
        // One call edits the outer paragraph and the table's last cell, with the map given in
        // descending index order.
        val out = ed.apply(mapOf(2 to "NEW", 1 to "B2"))
        ZipInputStream(ByteArrayInputStream(out)).use { z ->
            generateSequence { z.nextEntry }.first { it.name == "Contents/section0.xml" }
            // Parsing throws on malformed XML, which fails the test; the parsed tree is not
            // otherwise used.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(z.readBytes()))
        }
        assertEquals(listOf("a", "B2", "NEW"), TextEditor.open(out, "HWPX").paragraphs().map { it.text })
    }

    @Test
    fun `object mark and unknown formats are refused`() {
        val ed = TextEditor.open(docx("one"), "DOCX")
        // U+FFFC, the object replacement character, is refused in new text, so apply throws
        // TextEditException.
        assertThrows<TextEditException> { ed.apply(mapOf(0 to "o\uFFFCne")) }
        // Opening for XLSX is refused with the general EditException.
        assertThrows<EditException> { TextEditor.open(docx("one"), "XLSX") }
    }
}
