/*
 * Opens an HWPX package through SafeZip and rejects it when the manifest mentions encryption data
 * or the parsed header marks it as distribution. One HwpxContext parses the header before any
 * section, so header state is set before sections are parsed. content.hpf supplies an id-to-href
 * map and the spine order. The result is a flow document whose images are read straight from zip
 * entries.
 */
package app.docviewer.hwp

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.api.Section
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader

/**
 * HWPX (ZIP+XML) reader. Encrypted and distribution (DRM) documents are rejected.
 */
class HwpxEngine : DocumentEngine {
    override val formats = setOf(DocumentFormat.HWPX)

    override fun open(source: ByteSource, format: DocumentFormat, password: CharArray?, cancel: CancelToken, limits: Limits): OpenedDocument {
        val zip = SafeZip(source, limits, cancel)
        // This is a plain substring test; a missing manifest gives null and does not count as
        // encrypted.
        if (zip.readText("META-INF/manifest.xml")?.contains("encryption-data") == true)
            throw DocError.UnsupportedEncryption("hwpx_encrypted")
        val ctx = HwpxContext(cancel)
        val header = zip.readText("Contents/header.xml") ?: throw DocError.Corrupted("hwpx_no_header")
        ctx.parseHeader(header)
        if (ctx.distribution) throw DocError.DrmProtected("hwpx_distribution")

        // content.hpf: section order + image manifest
        val manifest = HashMap<String, String>()
        val spine = ArrayList<String>()
        zip.readText("Contents/content.hpf")?.let { xml ->
        XmlReader(xml).apply {
            while (next() != XmlReader.Ev.EOF) {
                if (event != XmlReader.Ev.START) continue
                when (name) {
                    "item" -> { val id = attr("id"); val href = attr("href"); if (id != null && href != null) manifest[id] = href.trimStart('/') }
                    "itemref" -> attr("idref")?.let(spine::add)
                }
            }
        }
        }
        // Spine ids missing from the manifest are dropped and spine order is kept; only hrefs
        // containing "section" in any case count.
        val sectionFiles = spine.mapNotNull { manifest[it] }.filter { it.contains("section", true) }
            .ifEmpty {
                zip.entries.keys.filter { it.matches(Regex("Contents/section\\d+\\.xml", RegexOption.IGNORE_CASE)) }
                    .sortedBy { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
            }
        if (sectionFiles.isEmpty()) throw DocError.Corrupted("hwpx_no_section")
        // The manifest id is tried first, then a BinData entry whose name minus extension matches,
        // e.g. BinData/image1.png for "image1".
        ctx.imagePath = { id -> manifest[id] ?: zip.entries.keys.firstOrNull { it.startsWith("BinData/") && it.substringAfterLast('/').substringBeforeLast('.') == id } }
        val sections = ArrayList<Section>()
        // Unreadable section entries are skipped, and cancellation is checked before each section.
        for (f in sectionFiles) { cancel.check(); sections.add(ctx.parseSection(zip.readText(f) ?: continue)) }
        return OpenedDocument.Flow(format, FlowDocument(sections, ImageProvider { id -> zip.read(id) }, ctx.warnings))
    }
}
