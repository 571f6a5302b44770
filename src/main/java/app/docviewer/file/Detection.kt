package app.docviewer.file

import app.docviewer.api.DocumentFormat

/**
 * Format comes from content; the two hints are kept so mismatch can be reported.
 */
data class Detection(
    val format: DocumentFormat,
    val byExtension: DocumentFormat?,
    val byMime: DocumentFormat?,
    val mismatch: Boolean,
    /** True when an OOXML payload was found inside an OLE encryption envelope.
     *  The format label then reflects the extension. */
    val encryptedOoxml: Boolean = false,
)
