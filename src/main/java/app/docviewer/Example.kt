/*
 * Command-line demo that opens the file named on the command line and prints what the engine reads
 * from it. DocumentOpener first detects the format from the name and the source, then opens the
 * same source. It prints by result kind: flowing text with a page count, the first rows of each
 * sheet, or an image's size, info and layers. The source stays open for the whole run and is
 * closed by use.
 */
package app.docviewer

import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.FileByteSource
import app.docviewer.api.OpenedDocument
import app.docviewer.api.layout.ApproxMeasurer
import app.docviewer.api.layout.Paginator
import app.docviewer.engines.DocumentOpener
import app.docviewer.sheet.CsvSheet
import java.io.File

/** Opens the file named by the first argument and prints what the engine reads from it. */
fun main(args: Array<String>) {
    // With no argument, error throws IllegalStateException before any file is touched.
    val file = File(args.firstOrNull() ?: error("usage: Example <file>"))
    FileByteSource(file).use { src ->
        try {
            val opener = DocumentOpener()
            val det = opener.detect(file.name, null, src)
            println("format: ${det.format}")
            // Detection must run first, because open takes its result together with the same
            // source.
            when (val doc = opener.open(src, det, file.name, null, CancelToken())) {
                is OpenedDocument.Flow -> {
                    println(doc.document.plainText())
                    // Only the number of pages is printed.
                    println("pages: ${Paginator(ApproxMeasurer).paginate(doc.document).size}")
                }
                is OpenedDocument.Sheet -> for (sheet in doc.workbook.sheets) {
                    // A CSV opens with only its head indexed; rowCount grows until indexMore is done.
                    if (sheet is CsvSheet) while (!sheet.indexMore(4 * 1024 * 1024)) Unit
                    println("sheet ${sheet.name}: ${sheet.rowCount} x ${sheet.colCount}")
                    // At most ten rows are printed; an empty sheet prints only its size line.
                    for (r in 0 until minOf(sheet.rowCount, 10)) {
                        println((0 until sheet.colCount).joinToString("\t") { c -> sheet.displayText(r, c) })
                    }
                }
                is OpenedDocument.Raster -> with(doc.image) {
                    println("image: $width x $height, info $info, layers $layerNames")
                }
            }
        } catch (e: DocError) {
            // Only DocError is caught here, so any other exception ends the program with a stack
            // trace.
            println(e.userMessage)
        }
    }
}
