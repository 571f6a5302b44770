/*
 * Adapts PsdImage parsing to the DocumentEngine interface, returning a raster document whose
 * format comes from the parsed image, not the caller's format argument.
 */
package app.docviewer.image

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument

/** PSD and PSB — both decode through [PsdImage]. */
class PsdEngine : DocumentEngine {
    override val formats = setOf(DocumentFormat.PSD, DocumentFormat.PSB)

    override fun open(source: ByteSource, format: DocumentFormat, password: CharArray?,
                      cancel: CancelToken, limits: Limits): OpenedDocument {
        val img = PsdImage.parse(source, cancel, limits)
        // The format follows img.psb rather than the format parameter, so a PSB file requested as
        // PSD is still reported as PSB.
        return OpenedDocument.Raster(
            if (img.psb) DocumentFormat.PSB else DocumentFormat.PSD, img)
    }
}
