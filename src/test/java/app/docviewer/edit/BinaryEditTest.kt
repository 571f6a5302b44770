/*
 * Edits binary HWP, DOC and XLS fixtures with TextEditor and XlsEditor, then reopens the output
 * with openDoc. The checks confirm that text changes keep character runs and paragraph styles, and
 * that cell edits keep cell styles. Builders from the shared fixtures make the inputs. flow, runs
 * and sheet cast the reopened result to the expected kind and throw if it is anything else. The
 * XLS tests also walk raw records of the Workbook stream to check row offsets, and the last tests
 * pin down which cell input counts as a number.
 */
package app.docviewer.edit

import app.docviewer.BOLD_CHPX
import app.docviewer.api.Block
import app.docviewer.api.CellValue
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import app.docviewer.dbcell
import app.docviewer.doc
import app.docviewer.edit.cfb.CfbFile
import app.docviewer.edit.sheet.XlsEditor
import app.docviewer.edit.text.TextEditor
import app.docviewer.hwp
import app.docviewer.labelSst
import app.docviewer.number
import app.docviewer.openDoc
import app.docviewer.row
import app.docviewer.xls
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BinaryEditTest {

    private fun flow(name: String, bytes: ByteArray) = (openDoc(name, bytes) as OpenedDocument.Flow).document
    /**
     * Pairs each inline's text with its bold flag; a non-Text inline or a non-paragraph block
     * throws.
     */
    private fun runs(b: Block) = (b as Block.Paragraph).inlines.map { (it as Inline.Text).let { t -> t.text to t.style.bold } }
    private fun sheet(bytes: ByteArray) = (openDoc("a.xls", bytes) as OpenedDocument.Sheet).workbook.sheets.single()

    @Test
    fun `hwp word change moves the char shape runs after it`() {
        // Position 11 is where "gamma" starts in the first paragraph. Once "beta" grows by two
        // characters to "BETA-X", that run boundary has to move to 13 so only "gamma" stays bold.
        val ed = TextEditor.open(hwp("alpha beta gamma" to listOf(0 to 0, 11 to 1), "second" to listOf(0 to 0)), "HWP")
        assertEquals(listOf("alpha beta gamma", "second"), ed.paragraphs().map { it.text })
        val d = flow("a.hwp", ed.apply(mapOf(0 to "alpha BETA-X gamma")))
        assertEquals("alpha BETA-X gamma\nsecond\n", d.plainText())
        assertEquals(listOf("alpha BETA-X " to false, "gamma" to true), runs(d.sections[0].blocks[0]))
    }

    @Test
    fun `doc word change keeps the run format and the cp1252 paragraph`() {
        // Paragraph 0 holds curly quotes that cp1252 can store; paragraph 1 carries BOLD_CHPX, so
        // every run of the edited paragraph must still be bold.
        val ed = TextEditor.open(doc(listOf("He said \u201Chi\u201D", "one two three"), chpx = mapOf(1 to BOLD_CHPX)), "DOC")
        assertEquals(listOf("He said \u201Chi\u201D", "one two three"), ed.paragraphs().map { it.text })
        val d = flow("a.doc", ed.apply(mapOf(1 to "one TWO-2 three")))
        assertEquals("He said \u201Chi\u201D\none TWO-2 three\n", d.plainText())
        assertTrue(runs(d.sections[0].blocks[1]).all { it.second })
    }

    @Test
    fun `doc changed text keeps the size and weight of its paragraph style`() {
        val ed = TextEditor.open(doc(listOf("Styled Heading Text", "body"), heading = setOf(0)), "DOC")
        val p = flow("a.doc", ed.apply(mapOf(0 to "Styled Heading Changed Text"))).sections[0].blocks[0] as Block.Paragraph
        assertEquals("Styled Heading Changed Text", p.inlines.joinToString("") { (it as Inline.Text).text })
        // Every inline of the changed heading must be bold at 14pt; that comes from the heading
        // paragraph style, since no run format is given.
        assertEquals(setOf(true to 14f), p.inlines.map { (it as Inline.Text).style.let { s -> s.bold to s.sizePt } }.toSet())
    }

    @Test
    fun `doc same-length change to a cp1252 character rewrites its byte in place`() {
        // "-" becomes an en dash and the text stays three characters long, so only one byte of the
        // stream should change.
        val out = TextEditor.open(doc(listOf("a-b", "c")), "DOC").apply(mapOf(0 to "a\u2013b"))
        val wd = CfbFile.read(out).read("WordDocument")!!
        // The WordDocument stream keeps its 2560-byte size, and offset 1025 now holds 0x96, the
        // cp1252 byte for the en dash.
        assertEquals(2560 to 0x96.toByte(), wd.size to wd[1025])
        assertEquals("a\u2013b\nc\n", flow("a.doc", out).plainText())
    }

    /**
     * A one-sheet workbook with shared string "keep". The number cell at row 0, column 2 is the
     * one the tests find bold with a two-decimal format; the label at row 1, column 0 reads shared
     * string 0.
     */
    private val book = xls(listOf("keep"), number(0, 2, 1, 7.0), labelSst(1, 0, 0, 0))

    @Test
    fun `xls edits an existing cell and a new cell left of it in one row`() {
        val s = sheet(XlsEditor.apply(book, mapOf(0 to mapOf((0 to 2) to "42", (0 to 0) to "new"))))
        // The new text cell lands left of the existing number in the same row, column 1 stays
        // blank, and 42 keeps the replaced cell's format, so it shows as "42.00".
        assertEquals(listOf("new", "", "42.00"), (0..2).map { s.displayText(0, it) })
        assertTrue(s.style(0, 2).bold)
        assertEquals(CellValue.Text("keep"), s.cell(1, 0))
    }

    @Test
    fun `xls cleared cell becomes a blank that keeps its style`() {
        val s = sheet(XlsEditor.apply(book, mapOf(0 to mapOf((0 to 2) to ""))))
        // Clearing with an empty string leaves an Empty value, but the bold style survives, so a
        // styled blank cell remains.
        assertEquals(CellValue.Empty, s.cell(0, 2))
        assertTrue(s.style(0, 2).bold)
    }

    @Test
    fun `xls new row between two rows of a block gets its own dbcell offset`() {
        // Rows 0 and 2 form one block closed by a DBCELL; row 1 does not exist before the edit.
        val rows = xls(emptyList(), row(0), row(2), number(0, 0, 0, 1.0), number(2, 0, 0, 3.0), dbcell(2))
        val out = XlsEditor.apply(rows, mapOf(0 to mapOf((1 to 0) to "2")))
        assertEquals(listOf("1", "2", "3"), (0..2).map { sheet(out).displayText(it, 0) })
        val wb = CfbFile.read(out).read("Workbook")!!
        // Reads an unsigned little-endian 16-bit value at offset i.
        fun u16(i: Int) = (wb[i].toInt() and 0xFF) or ((wb[i + 1].toInt() and 0xFF) shl 8)
        // Each record is a 2-byte id, a 2-byte length and a body, so the next record starts 4 +
        // length bytes later; the walk stops when a header would run past the end.
        val recs = generateSequence(0) { it + 4 + u16(it + 2) }.takeWhile { it + 4 <= wb.size }.toList()
        // 0xD7 is the DBCELL id; the last one closes the block that now holds the inserted row.
        val db = recs.last { u16(it) == 0xD7 }
        // Each offset leads from the second ROW, cell to cell, to the first cell of the next row.
        var at = recs.filter { u16(it) == 0x208 }[1]
        // After its first 4 bytes, the DBCELL body holds (length - 4) / 2 two-byte offsets. Adding
        // each offset in turn must reach a cell whose row field, at bytes 4 to 5, reads 0, then 1,
        // then 2.
        assertEquals(listOf(0, 1, 2), (0 until (u16(db + 2) - 4) / 2).map { k -> at += u16(db + 8 + 2 * k); u16(at + 4) })
    }

    @Test
    fun `cell input takes only plain decimals as numbers`() {
        // Leading zeros, exponents and empty input do not parse as numbers; "-0" does, keeping
        // negative zero and the text as typed.
        assertEquals(CellInput.Text("08"), CellInput.parse("08"))
        assertEquals(CellInput.Num(-0.0, "-0"), CellInput.parse("-0"))
        assertEquals(CellInput.Text("1e3"), CellInput.parse("1e3"))
        assertEquals(CellInput.Empty, CellInput.parse(""))
    }

    @Test
    fun `xls column past 255 is refused`() {
        // Column 256 is out of range for XLS, so apply throws instead of writing.
        assertThrows<EditException> { XlsEditor.apply(book, mapOf(0 to mapOf((0 to 256) to "x"))) }
    }
}
