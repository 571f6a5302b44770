/*
 * Opens Open XML word documents from a zip and locates the main part through the package
 * relationships. Styles, numbering, footnotes and endnotes are loaded into one DocxContext before
 * the body is parsed, so the body parse can use them. Part paths are resolved against the main
 * part's folder. Images are served later by reading zip entries by id.
 */
package app.docviewer.word

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.file.SafeZip
import app.docviewer.file.XmlReader

/** The DOCX format (Open XML) into the FlowDocument model. */
class DocxEngine : DocumentEngine {
    override val formats = setOf(DocumentFormat.DOCX)

    override fun open(source: ByteSource, format: DocumentFormat, password: CharArray?,
                      cancel: CancelToken, limits: Limits): OpenedDocument {
        val zip = SafeZip(source, limits, cancel)
        val mainPart = findMainPart(zip)
        val docXml = zip.readText(mainPart) ?: throw DocError.Corrupted("docx_no_document")
        // For "word/document.xml" this gives "word/"; a main part at the zip root gives "/", which
        // resolve treats as an empty base.
        val partDir = mainPart.substringBeforeLast('/', "") + "/"
        val docRels = relsFor(zip, mainPart)
        val ctx = DocxContext(zip, cancel, limits)
        // Without a styles or numbering relationship the default file name is tried, and a part
        // that cannot be read is skipped.
        zip.readText(resolve(partDir, docRels.byType("styles") ?: "styles.xml"))?.let { ctx.parseStyles(it) }
        zip.readText(resolve(partDir, docRels.byType("numbering") ?: "numbering.xml"))?.let { ctx.parseNumbering(it) }
        docRels.byType("footnotes")?.let { rel ->
            zip.readText(resolve(partDir, rel))?.let {
                // Each notes part is read with its own relationships file, found from the resolved
                // notes path, and is merged into ctx.notes.
                ctx.notes.putAll(ctx.parseNotes(it, "footnote", rels(zip, resolve(partDir, docRels.byType("footnotes")!!)), partDir))
            }
        }
        docRels.byType("endnotes")?.let { rel ->
            zip.readText(resolve(partDir, rel))?.let {
                ctx.notes.putAll(ctx.parseNotes(it, "endnote", rels(zip, resolve(partDir, docRels.byType("endnotes")!!)), partDir))
            }
        }
        val sections = ctx.parseDocument(docXml, docRels, partDir)
        val images = ImageProvider { id -> zip.read(id) }
        return OpenedDocument.Flow(format, FlowDocument(sections, images, ctx.warnings))
    }

    /**
     * Maps each relationship Id to its Type and Target; target returns null for a null or unknown
     * id.
     */
    class Rels(val byId: Map<String, Pair<String, String>>) {
        fun target(id: String?): String? = if (id == null) null else byId[id]?.second
        /**
         * Matches on the last segment of the type, so "styles" does not match a type ending in
         * "/stylesWithEffects". With several matches, the first in map iteration order wins.
         */
        fun byType(suffix: String): String? =
            byId.values.firstOrNull { it.first.endsWith("/$suffix") }?.second
    }

    companion object {
        /**
         * Falls back to word/document.xml when _rels/.rels is missing or has no officeDocument
         * relationship. A leading slash on the target is dropped.
         */
        internal fun findMainPart(zip: SafeZip): String {
            zip.readText("_rels/.rels")?.let { xml ->
                val x = XmlReader(xml)
                while (x.next() != XmlReader.Ev.EOF) {
                    if (x.event == XmlReader.Ev.START && x.name == "Relationship" &&
                        x.attr("Type")?.endsWith("/officeDocument") == true
                    ) return x.attr("Target")!!.trimStart('/')
                }
            }
            return "word/document.xml"
        }

        internal fun relsFor(zip: SafeZip, part: String): Rels = rels(zip, part)
        internal fun rels(zip: SafeZip, part: String): Rels {
            val dir = part.substringBeforeLast('/', "")
            val name = part.substringAfterLast('/')
            // Relationships for "word/document.xml" are read from "word/_rels/document.xml.rels".
            // External targets are skipped, entries without an Id are ignored, and a repeated Id
            // keeps the last one.
            val xml = zip.readText((if (dir.isEmpty()) "" else "$dir/") + "_rels/$name.rels")
                ?: return Rels(emptyMap())
            val m = HashMap<String, Pair<String, String>>()
            val x = XmlReader(xml)
            while (x.next() != XmlReader.Ev.EOF) {
                if (x.event == XmlReader.Ev.START && x.name == "Relationship" &&
                    x.attr("TargetMode") != "External"
                ) {
                    val id = x.attr("Id") ?: continue
                    m[id] = (x.attr("Type") ?: "") to (x.attr("Target") ?: "")
                }
            }
            return Rels(m)
        }

        fun resolve(base: String, target: String): String {
            // Example: resolve("word/", "../media/a.png") gives "media/a.png". A ".." above the
            // root is dropped instead of failing.
            if (target.startsWith("/")) return target.trimStart('/')
            val parts = ArrayList(base.trimEnd('/').split('/').filter { it.isNotEmpty() })
            for (p in target.split('/')) when (p) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(p)
            }
            return parts.joinToString("/")
        }

        /**
         * Divides by 20, e.g. "240" gives 12f. Null or non-numeric input gives null.
         */
        fun twip(s: String?): Float? = s?.toFloatOrNull()?.let { it / 20f }
        /**
         * A missing val counts as on, so a bare toggle element is true. Any value other than 1,
         * true or on is false.
         */
        fun onOff(x: XmlReader): Boolean {
            val v = x.attr("val"); return v == null || v == "1" || v == "true" || v == "on"
        }
    }
}
