/*
 * Holds the XLSX and XLS engines and wraps any CSV source in a one-sheet workbook.
 */
package app.docviewer.sheet

import app.docviewer.api.ByteSource
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.api.Workbook

/** Aggregates the sheet engines. */
class SheetEngines {
    val xlsx: XlsxEngine = XlsxEngine()
    val xls: XlsEngine = XlsEngine()
    /**
     * Building the CsvSheet reads a sample and indexes the file's head at once, so an oversized
     * source throws DocError.ResourceLimit here.
     */
    fun openCsv(src: ByteSource, options: CsvOptions, limits: Limits, name: String): OpenedDocument.Sheet =
        OpenedDocument.Sheet(DocumentFormat.CSV,
            Workbook(listOf(CsvSheet(src, options, limits, name)), false, emptySet()))
}
