/*
 * Wraps CfbFile for the viewer. The constructor checks the source size, reads the whole source and
 * parses it once, turning parse errors into DocError. find and read then delegate to the parsed
 * file.
 */
package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import app.docviewer.edit.EditException
import app.docviewer.edit.cfb.CfbFile

/**
 * Read-only compound file (OLE) access over a [ByteSource], backed by [CfbFile]. The whole
 * source is read into memory, so it is capped by [Limits.maxSourceBytes]; a malformed
 * container throws [DocError.Corrupted], since detection runs outside the opener's catch.
 */
internal class Cfb(src: ByteSource, limits: Limits) {

    private val file: CfbFile = run {
        // Checked before reading, because the whole source is copied into one array.
        if (src.size > limits.maxSourceBytes) throw DocError.ResourceLimit("source_too_large")
        val bytes = src.readFully(0, src.size.toInt())
        try {
            CfbFile.read(bytes)
        } catch (e: EditException) {
            // The EditException is kept as the cause.
            throw DocError.Corrupted("cfb_corrupt", e)
        }
    }

    /** A stream or storage by '/'-separated path, ignoring case; null when absent. */
    fun find(path: String): CfbFile.Node? = file.find(path)

    /** A stream's bytes; null when absent or a storage. */
    fun read(path: String): ByteArray? = file.read(path)

    companion object {
        // Works on the head bytes alone, so detection can call it without building a Cfb.
        fun isCfb(head: ByteArray) = CfbFile.isCfb(head)
    }
}
