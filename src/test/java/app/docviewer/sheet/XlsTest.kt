package app.docviewer.sheet

import app.docviewer.api.DocumentFormat
import app.docviewer.api.ExcelNumberFormat
import app.docviewer.api.OpenedDocument
import app.docviewer.labelSst
import app.docviewer.number
import app.docviewer.openDoc
import app.docviewer.xls
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XlsTest {

    @Test
    fun `xls cells open with shared strings, numbers and their styles`() {
        val o = openDoc("a.xls", xls(listOf("Name"), labelSst(0, 0, 0, 0), number(0, 1, 1, 3.5)))
        assertEquals(DocumentFormat.XLS, o.format)
        val s = (o as OpenedDocument.Sheet).workbook.sheets.single()
        assertEquals("Sheet1" to (1 to 2), s.name to (s.rowCount to s.colCount))
        assertEquals(listOf("Name", "3.50"), listOf(s.displayText(0, 0), s.displayText(0, 1)))
        assertEquals(listOf(false, true), listOf(s.style(0, 0).bold, s.style(0, 1).bold))
    }

    @Test
    fun `fixed decimals round the number shown, not its binary value`() {
        val s = (openDoc("a.xls", xls(emptyList(), number(0, 0, 1, 1.005), number(0, 1, 1, 2.675), number(0, 2, 1, 1.115)))
            as OpenedDocument.Sheet).workbook.sheets.single()
        assertEquals(listOf("1.01", "2.68", "1.12"), (0..2).map { s.displayText(0, it) })
        assertEquals("1.2%", ExcelNumberFormat.formatNumber(0.0115, "0.0%", false))
    }

    @Test
    fun `a quoted or escaped percent sign prints without scaling the value`() {
        assertEquals(listOf("5%", "5%"), listOf("0\"%\"", "0\\%").map { ExcelNumberFormat.formatNumber(5.0, it, false) })
    }
}
