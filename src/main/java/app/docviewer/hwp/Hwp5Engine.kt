/*
 * Opens an HWP 5.x file held in a compound-file container and turns it into a FlowDocument. open
 * rejects old-format files by their leading signature, then reads the FileHeader stream to check
 * the version and the property flags. It parses DocInfo into a Hwp5Context first, then each
 * BodyText section in index order through that same context. Images are not loaded up front: the
 * returned ImageProvider reads and inflates BinData streams only when asked. The companion
 * supplies the record tags, the control ids, little-endian readers, a size-capped raw inflater and
 * the record splitter.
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
import app.docviewer.file.Cfb

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * HWP 5.x 엔진. OLE/CFB 컨테이너 → FileHeader(비밀번호/배포문서/DRM 판정) → DocInfo(스타일 테이블)
 * → BodyText/Section* 순으로 파싱한다.
 *
 * 방어는 limits 한도 + DocError 뿐 — 손상 입력은 DocError로 끝난다.
 */
class Hwp5Engine : DocumentEngine {

    override val formats = setOf(DocumentFormat.HWP)

    override fun open(source: ByteSource, format: DocumentFormat, password: CharArray?,
                      cancel: CancelToken, limits: Limits): OpenedDocument {
        // Reads at most 32 bytes, so a file shorter than that still gets a signature check instead
        // of a read past its end.
        val head = source.readFully(0, minOf(source.size, 32).toInt())
        val sig = String(head, Charsets.ISO_8859_1)
        if (sig.startsWith("HWP Document File V")) throw DocError.Unsupported("hwp_3x")

        val cfb = Cfb(source, limits)
        val fh = cfb.read("FileHeader") ?: throw DocError.Corrupted("hwp_no_fileheader")
        // The header must be at least 40 bytes because the version is read at offset 32 and the
        // property flags at offset 36.
        if (fh.size < 40 || !String(fh, 0, 17, Charsets.ISO_8859_1).startsWith("HWP Document File"))
            throw DocError.Corrupted("hwp_bad_signature")
        val version = le32(fh, 32)
        val props = le32(fh, 36)
        // Only the top byte of the version is checked, so any 5.x.y.z passes.
        if (version ushr 24 != 5) throw DocError.Unsupported("hwp_version")

        // Bit 0x01 decides whether DocInfo, every section and, by default, BinData are raw-deflate
        // streams.
        val compressed = props and 0x01 != 0
        if (props and 0x02 != 0) throw DocError.UnsupportedEncryption("hwp_password")
        if (props and 0x04 != 0) throw DocError.DrmProtected("hwp_distribution")
        if (props and 0x10 != 0 || props and 0x400 != 0)
            throw DocError.DrmProtected("hwp_drm")

        val docInfo = cfb.read("DocInfo") ?: throw DocError.Corrupted("hwp_no_docinfo")
        // parseDocInfo runs before any parseSection on this one context, so section parsing can
        // use what DocInfo set up; reversing the order would lose that state.
        val ctx = Hwp5Context(cancel, version)
        ctx.parseDocInfo(records(if (compressed) inflate(docInfo, limits) else docInfo))

        val sections = ArrayList<Section>()
        var i = 0
        // Sections are read from index 0 upward and the loop stops at the first missing name, so a
        // gap (Section0, Section2) ends reading at Section0; cancel is checked once per section.
        while (true) {
            cancel.check()
            val raw = cfb.read("BodyText/Section$i") ?: break
            val data = if (compressed) inflate(raw, limits) else raw
            sections.add(ctx.parseSection(records(data)))
            i++
        }
        if (sections.isEmpty()) throw DocError.Corrupted("hwp_no_section")
        val images = HashMap<String, ByteArray>()
        // The provider captures cfb and ctx, so BinData streams are read lazily on each request
        // and a missing stream yields null.
        val resolver = ImageProvider { binId ->
            val raw = cfb.read("BinData/$binId") ?: return@ImageProvider null
            // BinData 개별 압축 여부: BinDataEntry flags 우선, 없으면 문서 전체 플래그. 해제 실패하면 원본
            val entryCompressed = ctx.binCompress[binId] ?: compressed
            // If inflating throws, the stored bytes are returned unchanged rather than failing the
            // image.
            if (!entryCompressed) raw else try { inflate(raw, limits) } catch (e: Exception) { raw }
        }
        return OpenedDocument.Flow(format,
            FlowDocument(sections, resolver,
                warnings = ctx.warnings,
                metadata = mapOf("version" to "${version ushr 24}.${version shr 16 and 0xff}.${version shr 8 and 0xff}.${version and 0xff}")))
    }

    /**
     * One parsed record; data is a separate copy of its payload, so it does not share the stream
     * buffer.
     */
    class Rec(val tag: Int, val level: Int, val data: ByteArray)

    companion object {
        /**
         * Record tag numbers are offsets from this base, e.g. PARA_TEXT is 0x10 + 51 = 67.
         */
        const val TAG_BEGIN = 0x10
        // DocInfo 태그 (기본 16부터)
        const val DOCUMENT_PROPERTIES = TAG_BEGIN + 0
        const val ID_MAPPINGS = TAG_BEGIN + 1
        const val BIN_DATA = TAG_BEGIN + 2
        const val FACE_NAME = TAG_BEGIN + 3
        const val BORDER_FILL = TAG_BEGIN + 4
        const val CHAR_SHAPE = TAG_BEGIN + 5
        const val TAB_DEF = TAG_BEGIN + 6
        const val NUMBERING = TAG_BEGIN + 7
        const val BULLET = TAG_BEGIN + 8
        const val PARA_SHAPE = TAG_BEGIN + 9
        const val STYLE = TAG_BEGIN + 10
        // bodytext 태그
        const val PARA_HEADER = TAG_BEGIN + 50
        const val PARA_TEXT = TAG_BEGIN + 51
        const val PARA_CHAR_SHAPE = TAG_BEGIN + 52
        const val PARA_LINE_SEG = TAG_BEGIN + 53
        const val CTRL_HEADER = TAG_BEGIN + 55
        const val LIST_HEADER = TAG_BEGIN + 56
        const val PAGE_DEF = TAG_BEGIN + 57
        const val TABLE = TAG_BEGIN + 61
        const val SHAPE_COMPONENT = TAG_BEGIN + 60
        const val SHAPE_PICTURE = TAG_BEGIN + 69
        const val EQEDIT = TAG_BEGIN + 72

        /**
         * Packs four characters into one Int, first character in the top byte, so a control id
         * read from a record compares directly with these constants.
         */
        fun ctrlId(a: Char, b: Char, c: Char, d: Char) = (a.code shl 24) or (b.code shl 16) or (c.code shl 8) or d.code
        val TBL = ctrlId('t', 'b', 'l', ' ')
        val GSO = ctrlId('g', 's', 'o', ' ')
        val SECD = ctrlId('s', 'e', 'c', 'd')
        val COLD = ctrlId('c', 'o', 'l', 'd')
        val HEAD = ctrlId('h', 'e', 'a', 'd')
        val FOOT = ctrlId('f', 'o', 'o', 't')
        val FN = ctrlId('f', 'n', ' ', ' ')
        val EN = ctrlId('e', 'n', ' ', ' ')
        val ATNO = ctrlId('a', 't', 'n', 'o')
        val PGNP = ctrlId('p', 'g', 'n', 'p')
        val PGHD = ctrlId('p', 'g', 'h', 'd')
        val EQED = ctrlId('e', 'q', 'e', 'd')
        val PIC = ctrlId('$', 'p', 'i', 'c')
        val REC = ctrlId('$', 'r', 'e', 'c')
        val CON = ctrlId('$', 'c', 'o', 'n')

        fun le16(b: ByteArray, i: Int): Int =
            if (i + 1 >= b.size) 0 else (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        fun le32(b: ByteArray, i: Int): Int =
            if (i + 3 >= b.size) 0 else (le16(b, i) or (le16(b, i + 2) shl 16))
        /**
         * Gives the same value as le32, since a Kotlin Int already carries the sign in its top
         * bit.
         */
        fun s32(b: ByteArray, i: Int): Int = le32(b, i)

        /** raw deflate 해제. 출력이 한도를 넘으면 중단해 zip 폭탄을 막는다. */
        fun inflate(b: ByteArray, limits: Limits): ByteArray {
            val inf = Inflater(/* nowrap = */ true)
            inf.setInput(b)
            val out = ByteArrayOutputStream(b.size * 3)
            val buf = ByteArray(64 * 1024)
            try {
                while (!inf.finished()) {
                    val n = inf.inflate(buf)
                    // With no output while input or a dictionary is needed, the stream is
                    // truncated; breaking here returns what was inflated so far instead of looping
                    // forever.
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    out.write(buf, 0, n)
                    // Checked after each chunk, so output overshoots the limit by at most one 64
                    // KiB buffer before the stream is rejected.
                    if (out.size() > limits.maxEntryUncompressed) throw DocError.ResourceLimit("hwp_stream_too_large")
                }
            } catch (e: DataFormatException) {
                throw DocError.Corrupted("hwp_inflate", e)
            } finally {
                // end() frees the Inflater's native memory on success, on limit errors and on
                // corrupt data alike.
                inf.end()
            }
            return out.toByteArray()
        }

        /** 레코드 평탄 목록. */
        fun records(d: ByteArray): List<Rec> {
            val out = ArrayList<Rec>()
            var p = 0
            while (p + 4 <= d.size) {
                // Header bits: tag in bits 0–9, level in 10–19, size in 20–31; e.g. 0x00C00043 is
                // tag 67, level 0, 12 bytes.
                val h = le32(d, p); p += 4
                val tag = h and 0x3FF
                val level = (h ushr 10) and 0x3FF
                var size = (h ushr 20) and 0xFFF
                // A size field of 0xFFF means the real size follows in the next four bytes; if
                // those are absent, parsing stops quietly.
                if (size == 0xFFF) { if (p + 4 > d.size) break; size = le32(d, p); p += 4 }
                // 선언 크기가 본문 끝을 넘으면 손상으로 본다
                if (size < 0 || size > d.size - p) throw DocError.Corrupted("hwp_record_overflow")
                out.add(Rec(tag, level, d.copyOfRange(p, p + size)))
                p += size
            }
            return out
        }
    }
}
