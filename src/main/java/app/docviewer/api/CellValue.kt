/*
 * Sealed set of cell value kinds, so a when over a CellValue can cover every case without an else
 * branch.
 */
package app.docviewer.api

/** The stored value of a sheet cell. */
sealed class CellValue {
    data object Empty : CellValue()

    /** A formula whose result the file did not store. */
    data object FormulaNoCache : CellValue()

    data class Text(val value: String) : CellValue()

    data class Number(val value: Double) : CellValue()

    data class Bool(val value: Boolean) : CellValue()

    /** An error result such as "#DIV/0!". */
    data class Error(val code: String) : CellValue()
}
