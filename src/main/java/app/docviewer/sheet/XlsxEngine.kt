/*
 * Opens an .xlsx package through SafeZip and builds a sheet Workbook. It reads the workbook
 * relationships, styles and shared strings once and passes them to every XlsxSheet. It then walks
 * workbook.xml to list the sheets and record the 1904 date flag. It labels unsupported features
 * from workbook elements and from the entry names present. readRels, resolve and parseShared are
 * shared helpers that turn relationship ids into zip paths and collect the shared string pool.
 */
package app.docviewer.sheet

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.api.Workbook
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader

/**
 * .xlsx:
 *  - xl/workbook.xml → 시트 목록(이름/rId/hidden)
 *  - xl/sharedStrings.xml → 문자열 풀
 *  - xl/styles.xml → 서식
 *  - xl/charts, vbaProject, pivotTable 존재 → [unsupported]에 기록
 */
class XlsxEngine : DocumentEngine {
    override val formats = setOf(DocumentFormat.XLSX)

    override fun open(
        source: ByteSource, format: DocumentFormat, password: CharArray?,
        cancel: CancelToken, limits: Limits
    ): OpenedDocument {
        val zip = SafeZip(source, limits, cancel)
        val wbXml = zip.readText("xl/workbook.xml")
            ?: throw DocError.Corrupted("xlsx_no_workbook")
        // Maps relationship Id to Target and is the only way a sheet's r:id becomes a zip path. A
        // missing rels file yields an empty map, which skips every sheet and ends in
        // xlsx_no_sheets.
        val rels = readRels(zip, "xl/_rels/workbook.xml.rels")
        // A missing styles.xml or sharedStrings.xml is tolerated and falls back to
        // XlsxStyles.EMPTY or an empty pool.
        val styles = zip.readText("xl/styles.xml")?.let { XlsxStyles.parse(it) } ?: XlsxStyles.EMPTY
        val shared = zip.readText("xl/sharedStrings.xml")?.let { parseShared(it, cancel) } ?: emptyList()

        // A set, so a pivot found through both pivotCache and xl/pivotTables/ is listed once. The
        // same instance goes to every sheet and to the Workbook.
        val unsupported = mutableSetOf<String>()
        // Sheets receive a lambda rather than the value. A workbookPr appearing after the sheet
        // elements is therefore still seen when a sheet reads the flag later.
        var date1904 = false
        val sheets = mutableListOf<XlsxSheet>()
        val x = XmlReader(wbXml)

        while (x.next() != XmlReader.Ev.EOF) {
            if (x.event != XmlReader.Ev.START) continue
            when (x.name) {
                "sheet" -> {
                    // A sheet is skipped silently when it has neither id attribute or its id has
                    // no relationship.
                    val rid = x.attrQ("r:id") ?: x.attr("id") ?: continue
                    val target = rels[rid] ?: continue
                    // Example: target "worksheets/sheet2.xml" resolves to
                    // "xl/worksheets/sheet2.xml".
                    val path = resolve("xl/", target)
                    sheets += XlsxSheet(
                        name = x.attr("name") ?: "Sheet",
                        path = path,
                        hidden = x.attr("state") == "hidden" || x.attr("state") == "veryHidden",
                        zip = zip, shared = shared, styles = styles, cancel = cancel, limits = limits,
                        date1904 = { date1904 }, unsupported = unsupported
                    )
                }
                "workbookPr" -> date1904 = x.attr("date1904").let { it == "1" || it == "true" }
                "externalReference" -> unsupported.add("외부 참조(업데이트하지 않음)")
                "pivotCache" -> unsupported.add("피벗 테이블")
                "definedName" -> {}
            }
        }
        // 차트/매크로/피벗: 파일 존재 여부로
        if (zip.entries.keys.any { it.startsWith("xl/charts/") }) unsupported.add("차트")
        if (zip.entries.keys.any { it.startsWith("xl/vbaProject") }) unsupported.add("매크로(실행하지 않음)")
        if (zip.entries.keys.any { it.startsWith("xl/pivotTables/") }) unsupported.add("피벗 테이블")

        // This is reached when workbook.xml exists but no sheet element could be resolved to a
        // path.
        if (sheets.isEmpty()) throw DocError.Corrupted("xlsx_no_sheets")
        return OpenedDocument.Sheet(
            format, Workbook(
                sheets, date1904,
                warnings = linkedSetOf(DocWarning.FORMULA_NOT_RECALCULATED),
                unsupportedFeatures = unsupported
            )
        )
    }

    companion object {
        /**
         * Returns an empty map when the part is absent. Relationships marked TargetMode="External"
         * are left out.
         */
        internal fun readRels(zip: SafeZip, path: String): Map<String, String> {
            val t = zip.readText(path) ?: return emptyMap()
            val m = HashMap<String, String>()
            val x = XmlReader(t)
            while (x.next() != XmlReader.Ev.EOF) {
                if (x.event == XmlReader.Ev.START && x.name == "Relationship" &&
                    x.attr("TargetMode") != "External"
                ) {
                    val id = x.attr("Id") ?: continue
                    // When Id or Target is missing, the continue skips only this element. A
                    // repeated Id keeps the last Target read.
                    m[id] = x.attr("Target") ?: continue
                }
            }
            return m
        }

        /** base=기준 디렉터리(예: "xl/"), target="../charts/chart1.xml" → "charts/chart1.xml" */
        fun resolve(base: String, target: String): String {
            // A leading slash means the path is package-absolute, so base is ignored. Example:
            // "/xl/media/a.png" becomes "xl/media/a.png".
            if (target.startsWith("/")) return target.trimStart('/')
            val parts = base.trimEnd('/').split('/').filter { it.isNotEmpty() }.toMutableList()
            // Any ".." beyond the top is dropped rather than failing. Example: base "xl/" with
            // "../../a.xml" gives "a.xml".
            for (p in target.split('/')) when (p) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(p)
            }
            return parts.joinToString("/")
        }

        /**
         * Each si becomes one entry holding all of its t texts joined in order. This lets
         * rich-text runs read as one string.
         */
        fun parseShared(t: String, cancel: CancelToken): List<String> {
            val out = ArrayList<String>()
            val x = XmlReader(t)
            val sb = StringBuilder()
            var inSi = false
            var inT = false
            // Holds the depth at which an rPh or phoneticPr began. While it is at least 0, a t
            // start leaves inT false, so the phonetic text stays out of the entry.
            var skipDepth = -1 // rPh 등 무시 깊이
            while (x.next() != XmlReader.Ev.EOF) {
                when (x.event) {
                    XmlReader.Ev.START -> when (x.name) {
                        "si" -> {
                            // The buffer is cleared at each si, so text from a previous entry
                            // cannot leak into this one.
                            inSi = true; sb.setLength(0)
                        }

                        "t" -> inT = skipDepth < 0
                        "rPh", "phoneticPr" -> if (skipDepth < 0) skipDepth = x.depth
                        else -> {}
                    }

                    XmlReader.Ev.TEXT -> if (inSi && inT) sb.append(x.text)
                    XmlReader.Ev.END -> when (x.name) {
                        "si" -> {
                            // An entry is added even when the si had no t, so list positions keep
                            // matching the shared string indices that cells use.
                            out.add(sb.toString()); inSi = false
                            // Cancellation is polled once per 5000 entries to keep large pools
                            // responsive.
                            if (out.size % 5000 == 0) cancel.check()
                        }

                        "t" -> inT = false
                        "rPh", "phoneticPr" -> if (x.depth < skipDepth) skipDepth = -1
                        else -> {}
                    }

                    else -> {}
                }
            }
            return out
        }
    }
}
