package app.docviewer.api

/**
 * Supported document formats with their file extensions and MIME types.
 *
 * Grouping:
 *   - sheet ([isSheet]): XLS, XLSX, CSV.
 *   - image ([isImage]): PSD, PSB.
 *   - pdf-like ([isPdfLike]): PDF and AI.
 *   - paged ([isPaged]): everything that is neither a sheet nor an image.
 */
enum class DocumentFormat(
    val extensions: Set<String>,
    val mimeTypes: Set<String>,
) {
    PDF(setOf("pdf"), setOf("application/pdf")),

    HWP(
        setOf("hwp"),
        setOf("application/x-hwp", "application/haansofthwp", "application/vnd.hancom.hwp"),
    ),

    HWPX(
        setOf("hwpx"),
        setOf(
            "application/hwp+zip",
            "application/vnd.hancom.hwpx",
            "application/haansofthwpx",
        ),
    ),

    DOC(setOf("doc"), setOf("application/msword")),

    DOCX(
        setOf("docx"),
        setOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    ),

    XLS(setOf("xls"), setOf("application/vnd.ms-excel")),

    XLSX(
        setOf("xlsx"),
        setOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    ),

    /**
     * CSV also covers tab-separated files, so "tsv" and its MIME types map here and are treated as
     * a sheet.
     */
    CSV(setOf("csv", "tsv"), setOf("text/csv", "text/comma-separated-values", "text/tab-separated-values")),

    AI(
        setOf("ai"),
        setOf("application/illustrator", "application/vnd.adobe.illustrator"),
    ),

    PSD(
        setOf("psd"),
        setOf(
            "image/vnd.adobe.photoshop", "application/x-photoshop", "image/x-photoshop",
            "application/photoshop", "image/psd",
        ),
    ),

    PSB(setOf("psb"), setOf("application/x-photoshop-large"));

    val isSheet: Boolean get() = this == XLS || this == XLSX || this == CSV
    val isImage: Boolean get() = this == PSD || this == PSB
    /**
     * AI counts as pdf-like next to PDF, and as paged, being neither a sheet nor an image.
     */
    val isPdfLike: Boolean get() = this == PDF || this == AI

    /** Paging surfaces: everything except sheets and images. */
    val isPaged: Boolean get() = !isSheet && !isImage

    companion object {
        fun fromExtension(ext: String?): DocumentFormat? {
            // Case-insensitive: "PDF" and "pdf" both give PDF. Null or an unknown extension gives
            // null. No extension repeats across entries, so entry order never changes the result.
            val e = ext?.lowercase() ?: return null
            return entries.firstOrNull { e in it.extensions }
        }

        /** Matches on the media type only; parameters after ';' are ignored. */
        fun fromMime(mime: String?): DocumentFormat? {
            // For example, "Application/PDF; charset=binary" becomes "application/pdf" and gives
            // PDF.
            val m = mime?.lowercase()?.substringBefore(';')?.trim() ?: return null
            return entries.firstOrNull { m in it.mimeTypes }
        }
    }
}
