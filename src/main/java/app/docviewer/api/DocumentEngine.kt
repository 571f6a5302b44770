package app.docviewer.api

/**
 * Opens documents of the [formats] it supports.
 */
interface DocumentEngine {
    val formats: Set<DocumentFormat>

    /**
     * The format is meant to come from formats; password may be null.
     */
    fun open(
        source: ByteSource,
        format: DocumentFormat,
        password: CharArray?,
        cancel: CancelToken,
        limits: Limits,
    ): OpenedDocument
}
