package app.docviewer.api

/** A spreadsheet workbook. */
class Workbook(
    val sheets: List<SheetData>,
    val date1904: Boolean,
    val warnings: Set<DocWarning>,
    val unsupportedFeatures: Set<String> = emptySet(),
)
