/*
 * Bundles the encoding, delimiter and header flag; defaults are both AUTO without a header row.
 */
package app.docviewer.sheet

data class CsvOptions(
    val encoding: CsvEncoding = CsvEncoding.AUTO,
    val delimiter: CsvDelimiter = CsvDelimiter.AUTO,
    val firstRowIsHeader: Boolean = false,
)
