package app.docviewer.api

/**
 * Discriminated union of the document kinds that can be opened. Being sealed,
 * Kotlin's `when` can match the three subclasses below exhaustively without an
 * `else` branch.
 */
sealed class OpenedDocument {
    abstract val format: DocumentFormat
    abstract val warnings: Set<DocWarning>

    class Flow(
        override val format: DocumentFormat,
        val document: FlowDocument,
    ) : OpenedDocument() {
        // Read through on every access rather than copied at construction, so this always reports
        // whatever set the wrapped content currently returns.
        override val warnings: Set<DocWarning> get() = document.warnings
    }

    class Sheet(
        override val format: DocumentFormat,
        val workbook: Workbook,
    ) : OpenedDocument() {
        override val warnings: Set<DocWarning> get() = workbook.warnings
    }

    class Raster(
        override val format: DocumentFormat,
        val image: RasterImage,
    ) : OpenedDocument() {
        override val warnings: Set<DocWarning> get() = image.warnings
    }
}
