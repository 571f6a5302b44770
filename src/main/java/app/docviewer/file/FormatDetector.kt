package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Limits

/**
 * Format detection by magic bytes, with extension/MIME as hints. Content wins; an
 * unrecognized signature is rejected rather than guessed from the name or MIME type.
 */
object FormatDetector {

    /** Identify a format by its bytes; extension/MIME only steer AI, encrypted OOXML and CSV routing. */
    fun detect(fileName: String?, mime: String?, src: ByteSource, limits: Limits = Limits.DEFAULT): Detection {
        // Extensions longer than five characters are ignored; a name with no dot gives "" and so
        // null.
        val ext = fileName?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }
        val byExt = DocumentFormat.fromExtension(ext)
        val byMime = DocumentFormat.fromMime(mime)
        if (src.size == 0L) throw DocError.EmptyFile()
        // Only the first 4096 bytes are sniffed; the minOf keeps toInt in range.
        val head = src.readFully(0, minOf(src.size, 4096L).toInt())

        // PSD/PSB ('8BPS') sources are capped by the image limit rather than the general source limit.
        val isPsd = head.size >= 6 && head[0]=='8'.code.toByte() && head[1]=='B'.code.toByte() &&
            head[2]=='P'.code.toByte() && head[3]=='S'.code.toByte()
        // The size cap is checked only after the head is read, since PSD detection picks which
        // limit applies.
        val cap = if (isPsd) limits.maxImageSourceBytes else limits.maxSourceBytes
        if (src.size > cap) throw DocError.ResourceLimit("source_too_large")

        var encrypted = false

        // A PDF signature is also accepted anywhere within the first 1 KiB.
        val bySig: DocumentFormat? = when {
            // Big-endian version in bytes 4..5. The size check above keeps these reads in bounds.
            isPsd -> when (((head[4].toInt() and 0xFF) shl 8) or (head[5].toInt() and 0xFF)) {
                1 -> DocumentFormat.PSD; 2 -> DocumentFormat.PSB
                else -> throw DocError.Unsupported("psd_version")
            }
            // A match counts if it starts at offset 0..1024.
            startsWith(head, "%PDF-".toByteArray()) || indexOf(head, "%PDF-".toByteArray(), 1024) >= 0 ->
                // Illustrator files are PDF envelopes; route them to AI when the name or MIME
                // asks for AI, or when an Illustrator marker appears and the extension isn't PDF.
                if (byExt == DocumentFormat.AI || byMime == DocumentFormat.AI || ext.equals("ait", true) ||
                    (String(head, Charsets.ISO_8859_1).contains("Adobe Illustrator") && byExt != DocumentFormat.PDF)
                ) DocumentFormat.AI else {
                    DocumentFormat.PDF
                }
            // Legacy PostScript-based Illustrator files are not supported and have no preview.
            startsWith(head, "%!PS-Adobe".toByteArray()) &&
                (byExt == DocumentFormat.AI || byMime == DocumentFormat.AI || ext.equals("ait", true)) ->
                throw DocError.NoPreview(
                    "ai_legacy_eps",
                    "구형 일러스트(Illustrator 8 이하) 파일은 아직 지원하지 않습니다.",
                )
            // HWP stream names are tested before WordDocument, so a container holding both reads
            // as HWP.
            Cfb.isCfb(head) -> run {
                val cfb = Cfb(src, limits)
                when {
                    cfb.find("FileHeader") != null && cfb.find("BodyText") != null -> DocumentFormat.HWP
                    cfb.find("FileHeader") != null && cfb.find("ViewText") != null -> DocumentFormat.HWP
                    cfb.find("WordDocument") != null -> DocumentFormat.DOC
                    cfb.find("Workbook") != null || cfb.find("Book") != null -> DocumentFormat.XLS
                    cfb.find("EncryptedPackage") != null -> {
                        // OOXML encrypted inside an OLE envelope: the extension decides the
                        // format only when it names DOCX or XLSX, otherwise it fails closed.
                        encrypted = true
                        if (byExt == DocumentFormat.DOCX || byExt == DocumentFormat.XLSX) byExt
                        else throw DocError.UnsupportedEncryption("ooxml_encrypted_unknown")
                    }
                    else -> null
                }
            }
            // ZIP local header "PK\3\4".
            head.size >= 4 && head[0]==0x50.toByte()&&head[1]==0x4B.toByte()&&head[2]==0x03.toByte()&&head[3]==0x04.toByte() -> {
                // HWPX is a ZIP too; check for it before general OOXML.
                val zip = SafeZip(src, limits, null)
                val mt = zip.read("mimetype")?.let { String(it, Charsets.US_ASCII).trim() }
                when {
                    mt != null && mt.startsWith("application/hwp") -> DocumentFormat.HWPX
                    zip.has("Contents/header.xml") || zip.has("Contents/section0.xml") -> DocumentFormat.HWPX
                    zip.has("word/document.xml") -> DocumentFormat.DOCX
                    zip.has("xl/workbook.xml") -> DocumentFormat.XLSX
                    else -> {
                        // Used only when the standard part paths are absent; a missing entry gives
                        // "" and so null.
                        val ct = zip.readText("[Content_Types].xml") ?: ""
                        when {
                            ct.contains("wordprocessingml.document.main") -> DocumentFormat.DOCX
                            ct.contains("spreadsheetml.sheet.main") -> DocumentFormat.XLSX
                            else -> null
                        }
                    }
                }
            }
            // Text is never classed as CSV on content alone; a .txt name also routes here.
            looksLikeText(head) && (byExt == DocumentFormat.CSV || byMime == DocumentFormat.CSV || ext.equals("txt", true)) -> DocumentFormat.CSV
            else -> null
        }
        val sig = bySig ?: throw DocError.Unsupported("unknown_signature")
        // Mismatch does not reject the file. For example, a .docx name on PDF bytes gives PDF with
        // mismatch true.
        val mismatch = (byExt != null && byExt != sig) || (byMime != null && byMime != sig)
        return Detection(sig, byExt, byMime, mismatch, encrypted)
    }

    private fun startsWith(b: ByteArray, p: ByteArray): Boolean =
        b.size >= p.size && p.indices.all { b[it] == p[it] }

    private fun indexOf(b: ByteArray, p: ByteArray, within: Int): Int {
        // A head shorter than the pattern gives a negative bound and an empty loop.
        val lim = minOf(b.size - p.size, within)
        for (i in 0..lim) if (p.indices.all { b[i + it] == p[it] }) return i
        return -1
    }

    fun looksLikeText(b: ByteArray): Boolean {
        if (b.size >= 2 && ((b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte()) || (b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte()))) return true
        var bad = 0
        for (x in b) { val v = x.toInt() and 0xFF; if (v == 0 || (v < 0x09) || (v in 0x0E..0x1A) && v != 0x1B) bad++ }
        // Allows 1% bad bytes: 40 of 4096, none under 100 bytes.
        return bad <= b.size / 100
    }
}
