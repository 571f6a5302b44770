/*
 * Runs whole files through DocumentOpener and checks what comes out for each kind. DOCX and HWPX
 * give flow text and char styles; XLSX, CSV and TSV give sheet values and formats; PSD gives
 * pixels. Encrypted, distribution-only, truncated, empty and unknown input each give their own
 * error type. Inputs are built in memory with zip, docx, hwpx and cfb. Most tests go through
 * openDoc, so detection and opening happen in one call. The encryption test calls detect and open
 * separately so it can inspect the detection result.
 */
package app.docviewer.engines

import app.docviewer.W_NS
import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.cfb
import app.docviewer.api.CellValue
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.OpenedDocument
import app.docviewer.docx
import app.docviewer.hwpx
import app.docviewer.openDoc
import app.docviewer.plainText
import app.docviewer.sheet.CsvSheet
import app.docviewer.zip
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class DocumentOpenerTest {

    @Test
    fun `docx paragraphs become text`() {
        assertEquals("첫 문단\n둘째 문단", plainText("a.docx", docx("첫 문단", "둘째 문단")).trim())
    }

    @Test
    fun `docx run properties reach the char style`() {
        // w:sz is in half-points, so 28 gives 14pt; the hex color and the named highlight become
        // opaque ARGB ints.
        val xml = """<w:document xmlns:w="$W_NS"><w:body><w:p><w:r><w:rPr><w:b/><w:sz w:val="28"/>""" +
            """<w:color w:val="FF0000"/><w:highlight w:val="yellow"/></w:rPr><w:t>Red</w:t></w:r></w:p></w:body></w:document>"""
        val doc = (openDoc("b.docx", zip("word/document.xml" to xml)) as OpenedDocument.Flow).document
        val p = doc.sections[0].blocks[0] as app.docviewer.api.Block.Paragraph
        val st = (p.inlines[0] as app.docviewer.api.Inline.Text).style
        assertEquals(listOf(true, 14f, 0xFFFF0000.toInt(), 0xFFFFFF00.toInt()), listOf(st.bold, st.sizePt, st.color, st.background))
    }

    @Test
    fun `docx page-reference field shows its stored page`() {
        fun r(inner: String) = "<w:r>$inner</w:r>"
        // The field code sits between begin and separate, and the stored result 7 between separate
        // and end; only the result is shown.
        val toc = r("<w:t>Intro</w:t><w:tab/>") + r("""<w:fldChar w:fldCharType="begin"/>""") + r("<w:instrText> PAGEREF _Toc1 \\h </w:instrText>") +
            r("""<w:fldChar w:fldCharType="separate"/>""") + r("<w:t>7</w:t>") + r("""<w:fldChar w:fldCharType="end"/>""")
        val xml = """<w:document xmlns:w="$W_NS"><w:body><w:p>$toc</w:p></w:body></w:document>"""
        // The tab run becomes a \t character in the plain text.
        assertEquals("Intro\t7", plainText("t.docx", zip("word/document.xml" to xml)).trim())
    }

    @Test
    fun `hwpx paragraphs become text`() {
        val d = openDoc("a.hwpx", hwpx("가나다", "라마바"))
        assertEquals(DocumentFormat.HWPX, d.format)
        assertEquals("가나다\n라마바", (d as OpenedDocument.Flow).document.plainText().trim())
    }

    @Test
    fun `hwpx equation ahead of a table in its paragraph is kept`() {
        val tbl = "<hp:tbl><hp:tr><hp:tc><hp:subList><hp:p><hp:run><hp:t>cell</hp:t></hp:run></hp:p></hp:subList></hp:tc></hp:tr></hp:tbl>"
        // The string closes the fixture's hp:t early and reopens it afterwards, placing an
        // equation and then a table directly inside the run.
        val text = plainText("e.hwpx", hwpx("</hp:t><hp:equation><hp:script>x+y</hp:script></hp:equation>$tbl<hp:t>"))
        // The equation becomes a labelled placeholder with its script, and the cell text follows
        // on its own line.
        assertEquals("[수식: x+y]\ncell", text.trim())
    }

    @Test
    fun `hwpx distribution document is refused`() {
        // A distributeDoc element under docOption in the header makes open throw DrmProtected; the
        // namespaces here are short dummy URIs.
        val bytes = zip(
            "mimetype" to "application/hwp+zip",
            "Contents/header.xml" to """<hh:head xmlns:hh="h"><hh:docOption><hh:distributeDoc/></hh:docOption></hh:head>""",
            "Contents/section0.xml" to """<hs:sec xmlns:hs="s"/>""",
        )
        assertThrows<DocError.DrmProtected> { openDoc("d.hwpx", bytes) }
    }

    @Test
    fun `xlsx cells keep values and number formats`() {
        val ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        // Shared string 0 is "Price". Style 1 uses custom format 164, "0.00", with centered
        // alignment. The sheet relationship points the single sheet "Data" at sheet1.xml.
        val bytes = zip(
            "xl/workbook.xml" to """<workbook xmlns="$ns" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships">""" +
                """<sheets><sheet name="Data" sheetId="1" r:id="rId1"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="rId1" Type="worksheet" Target="worksheets/sheet1.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to """<sst xmlns="$ns"><si><t>Price</t></si></sst>""",
            "xl/styles.xml" to """<styleSheet xmlns="$ns"><numFmts><numFmt numFmtId="164" formatCode="0.00"/></numFmts>""" +
                """<fonts><font><b/><sz val="11"/></font></fonts><fills><fill/></fills><borders><border/></borders>""" +
                """<cellXfs><xf numFmtId="0" fontId="0"/><xf numFmtId="164" fontId="0"><alignment horizontal="center"/></xf></cellXfs></styleSheet>""",
            "xl/worksheets/sheet1.xml" to """<worksheet xmlns="$ns"><sheetData><row r="1"><c r="A1" t="s"><v>0</v></c>""" +
                """<c r="B1" s="1"><v>2.5</v></c></row></sheetData></worksheet>""",
        )
        val sheet = (openDoc("a.xlsx", bytes) as OpenedDocument.Sheet).workbook.sheets.single()
        assertEquals("Data", sheet.name)
        assertEquals(CellValue.Text("Price"), sheet.cell(0, 0))
        // B1 has s="1", so 2.5 is shown through format 0.00 as "2.50".
        assertEquals("2.50", sheet.displayText(0, 1))
        assertEquals(app.docviewer.api.HAlign.CENTER, sheet.style(0, 1).hAlign)
    }

    @Test
    fun `csv and tsv split into cells`() {
        // The quoted field keeps its comma, so row 1 reads "a, b" then 3.
        val csv = (openDoc("a.csv", "name,qty\n\"a, b\",3\n".toByteArray()) as OpenedDocument.Sheet).workbook.sheets[0]
        assertEquals(listOf("a, b", "3"), listOf(csv.displayText(1, 0), csv.displayText(1, 1)))
        val tsv = (openDoc("a.tsv", "x\ty\n1\t2\n".toByteArray()) as OpenedDocument.Sheet).workbook.sheets[0]
        assertEquals("2", tsv.displayText(1, 1))
    }

    @Test
    fun `csv with a quote inside a field or an odd utf-16 tail indexes every record`() {
        // The quote in 5" does not start its field, so it stays a literal character and does not
        // swallow the following lines; row 2 still reads 6, nut.
        val inch = (openDoc("a.csv", "size,name\n5\",bolt\n6,nut\n".toByteArray()) as OpenedDocument.Sheet).workbook.sheets[0]
        assertEquals(listOf("5\"", "6", "nut"), listOf(inch.displayText(1, 0), inch.displayText(2, 0), inch.displayText(2, 1)))
        // BOM-led UTF-16LE text followed by one stray byte, giving an odd byte count that ends in
        // half a code unit.
        val odd = "\uFEFFa,b\n1,2\n3,4".toByteArray(Charsets.UTF_16LE) + byteArrayOf(0x58)
        val csv = (openDoc("b.csv", odd) as OpenedDocument.Sheet).workbook.sheets[0] as CsvSheet
        assertTrue(csv.fullyIndexed)
        // All three records are indexed despite the broken tail, and row 2 still reads 3.
        assertEquals(3 to "3", csv.rowCount to csv.displayText(2, 0))
    }

    @Test
    fun `csv past its indexed head reaches its last row through indexMore`() {
        val rows = 30_000
        // Each row is 86 to 90 bytes, so 30,000 rows come to over 2.5 MB, far past 512 KiB, and
        // the first open indexes only the head.
        val text = (0 until rows).joinToString("") { "row$it,${"x".repeat(80)}\n" }
        val csv = (openDoc("big.csv", text.toByteArray()) as OpenedDocument.Sheet).workbook.sheets[0] as CsvSheet
        assertTrue(text.length > 512 * 1024 && csv.rowCount < rows)
        // indexMore is called with 512 KiB at a time until it returns true; after that, rowCount
        // and the last row cover the whole file.
        while (!csv.indexMore(512 * 1024)) Unit
        assertEquals(rows to "row${rows - 1}", csv.rowCount to csv.displayText(rows - 1, 0))
    }

    @Test
    fun `psd composite decodes to pixels`() {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            // "8BPS" signature, version 1, then six reserved bytes.
            writeBytes("8BPS"); writeShort(1); write(ByteArray(6))
            // Three channels, 1 row, 2 columns, 8 bits per channel, color mode 3 (RGB).
            writeShort(3); writeInt(1); writeInt(2); writeShort(8); writeShort(3) // RGB, 2x1
            writeInt(0); writeInt(0); writeInt(0) // colour mode, resources, layers
            writeShort(0) // raw
            // Planar data holds all red bytes, then green, then blue, so pixel 0 is (255, 0, 0)
            // and pixel 1 is (0, 255, 0).
            write(byteArrayOf(-1, 0, 0, -1, 0, 0)) // R, G, B planes
        }
        val img = (openDoc("a.psd", out.toByteArray()) as OpenedDocument.Raster).image
        assertEquals(2, img.width)
        // The decoded pixels come back as opaque red then opaque green ARGB ints.
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt()), img.decode(0, 0, 2, 1, 1, null).argb.toList())
    }

    @Test
    fun `encrypted ooxml is refused by the opener`() {
        // A compound file holding EncryptionInfo and EncryptedPackage streams, the layout of
        // password-protected OOXML.
        val bytes = cfb("EncryptionInfo" to ByteArray(8), "EncryptedPackage" to ByteArray(600))
        val opener = DocumentOpener()
        val src = ByteArraySource(bytes)
        val det = opener.detect("secret.xlsx", null, src)
        // detect still reports XLSX for the .xlsx name and flags the package as encrypted OOXML.
        assertEquals(DocumentFormat.XLSX to true, det.format to det.encryptedOoxml)
        // open refuses it even when a password is given.
        assertThrows<DocError.UnsupportedEncryption> { opener.open(src, det, "secret.xlsx", "pw".toCharArray(), CancelToken()) }
        // With an unrecognized extension, detect itself throws instead of returning a result.
        assertThrows<DocError.UnsupportedEncryption> { opener.detect("secret.bin", null, src) }
    }

    @Test
    fun `truncated and empty files give their errors`() {
        val bytes = docx("text")
        // Half a zip lacks its central directory, so opening reports Corrupted rather than
        // Unsupported.
        assertThrows<DocError.Corrupted> { openDoc("a.docx", bytes.copyOf(bytes.size / 2)) }
        assertThrows<DocError.EmptyFile> { openDoc("a.docx", ByteArray(0)) }
        // 600 bytes of 0x01 under a .bin name match no known format.
        assertThrows<DocError.Unsupported> { openDoc("a.bin", ByteArray(600) { 1 }) }
    }
}
