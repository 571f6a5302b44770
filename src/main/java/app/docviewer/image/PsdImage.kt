/*
 * Opens a Photoshop PSD or PSB file and serves pixel regions of its stored composite image, not of
 * its layers. parse reads the header, colour mode data, image resources and layer records once,
 * and keeps only the offset of the image data section, so pixels are read from the ByteSource
 * later. decode picks the channels to use and fills one 8-bit plane per channel, sampling every
 * step-th pixel. Raw and RLE data are read row by row; ZIP data is read by one sequential inflate
 * pass over all channel data. compose then merges the planes into ARGB ints. The RLE row-offset
 * table is built on first use and shared by every later decode.
 */
package app.docviewer.image

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DecodedPixels
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.Limits
import app.docviewer.api.RasterImage
import java.nio.charset.Charset
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.abs

/**
 * 포토샵 PSD/PSB 파서.
 *
 * 전략: 레이어는 합성하지 않고, 파서의 역할은
 *  "파일에 저장된 합성본(composite)을 있으면 꺼내고, 없으면 정직하게 거절"이다.
 *
 *   1) 합성본이 실제 픽셀로 저장돼 있으면 '이미지 데이터 섹션'을 (압축 해제해서) 디코드한다.
 *      - 합성본이 없고 임베드 썸네일이 있으면 프리뷰 전용으로 연다.
 *      - 둘 다 없으면 명확한 안내와 함께 NoPreview.
 *   2) 8BIM 리소스에서 해상도/썸네일/합성본 유무를, 레이어 섹션에서 레이어 이름을 읽는다.
 *   3) 출력 픽셀 수에 상한을 둬 OOM을 막는다.
 *
 * 지원하는 합성본: RAW / RLE(PackBits) / ZIP / ZIP(예측, 32비트 제외),
 * 모드 Bitmap/Gray/Indexed/RGB/CMYK/Lab(그 외 모드는 첫 채널만). 1/8/16/32비트 지원.
 */
class PsdImage private constructor(
    private val src: ByteSource,
    val psb: Boolean,
    val channels: Int,
    override val width: Int,
    override val height: Int,
    val depth: Int,
    val colorMode: Int,
    private val palette: ByteArray?,        // Indexed용 768바이트
    private val imageDataOffset: Long,       // '이미지 데이터 섹션' 시작
    val compression: Int,
    /** 실제 합성 픽셀이 있는가 (false면 썸네일 프리뷰로만 가능) */
    val hasRealMergedData: Boolean,
    /** 임베드 썸네일(JPEG) — PhotoshopThumbnail(1033)/ThumbnailResource2(1036) */
    val thumbnailJpeg: ByteArray?,
    /** 첫 추가 채널이 저장된 알파인가 (합성 시 알파로 사용) */
    val firstAlphaIsTransparency: Boolean,
    override val layerNames: List<String>,
    private val resolutionDpi: Double?,
    /** 무엇을 못 했는지/어떤 한계가 있는지 — 구조화. */
    override val warnings: Set<DocWarning>,
) : RasterImage {

    /**
     * Requires merged pixels in the file and a compression code in the handled range. parse
     * already refuses other codes, so in practice this follows hasRealMergedData.
     */
    val compositeAvailable: Boolean get() = hasRealMergedData && compression in 0..3

    /**
     * Rebuilt on every read; linkedMapOf keeps display order, and the resolution row is appended
     * last only when resource 1005 was found.
     */
    override val info: Map<String, String>
        get() = linkedMapOf(
            "형식" to if (psb) "PSB(대용량 포토샵)" else "PSD",
            "캔버스" to "$width × $height px",
            "색 모드" to (MODE_NAMES[colorMode] ?: "알 수 없음($colorMode)"),
            "비트 깊이" to "$depth 비트",
            "채널" to "$channels",
            "압축" to listOf("없음", "RLE", "ZIP", "ZIP(예측)").getOrElse(compression) { "알 수 없음" },
            "레이어" to "${layerNames.size}개",
        ).apply { resolutionDpi?.let { put("해상도", "%.0f dpi".format(it)) } }

    // 행 단위 접근: RLE는 행별 길이가 달라 '행 오프셋 표'를 한 번 만든다.
    private val rowBytes: Long = when (depth) {
        // At depth 1, eight pixels share a byte, rounded up, so a width of 10 gives 2 bytes per
        // row. Unknown depths fall back to one byte per pixel, though parse admits only 1, 8, 16
        // and 32.
        1 -> ((width + 7) / 8).toLong()
        8 -> width.toLong()
        16 -> width * 2L; 32 -> width * 4L; else -> width.toLong()
    }
    /**
     * Holds the start of every compressed row in channel-major order, plus one end sentinel, so
     * row i spans offs[i] until offs[i+1]. The byte-count table follows the 2-byte compression
     * code and has channels × height entries of 2 bytes (PSD) or 4 bytes (PSB); the rows follow
     * the table. Example: 3 channels of 100 rows in a PSD give a 600-byte table, so the first row
     * starts at imageDataOffset + 602.
     */
    private val rleOffsets: LongArray? by lazy {
        if (compression != 1) return@lazy null
        val n = channels.toLong() * height
        val entry = if (psb) 4 else 2
        val tableStart = imageDataOffset + 2
        val counts = readBytes(tableStart, (n * entry).toInt())
        val offs = LongArray(n.toInt() + 1)
        var p = tableStart + n * entry
        for (i in 0 until n.toInt()) {
            offs[i] = p
            p += if (psb) be32(counts, i * 4) else (be16(counts, i * 2).toLong())
        }
        offs[n.toInt()] = p
        offs
    }

    /**
     * Bounds-checked read used for the RLE table and RLE rows; a position outside the source
     * becomes psd_truncated.
     */
    private fun readBytes(pos: Long, len: Int): ByteArray {
        if (pos < 0 || pos + len > src.size) throw DocError.Corrupted("psd_truncated")
        return src.readFully(pos, len)
    }

    /**
     * Fills buf with the unpacked bytes of one row of one channel. Only raw (0) and RLE (1) reach
     * here, because decode sends ZIP modes to decodeZip.
     */
    private fun rawRow(ch: Int, row: Int, buf: ByteArray) {
        when (compression) {
            0 -> {
                // Raw data is stored plane after plane, so row r of channel c sits (c × height +
                // r) × rowBytes past the compression code. Example: with height 100 and rowBytes
                // 50, channel 1 row 3 starts 5150 bytes in.
                val pos = imageDataOffset + 2 + (ch.toLong() * height + row) * rowBytes
                if (pos + rowBytes > src.size) throw DocError.Corrupted("psd_truncated")
                var o = 0L
                // readAt may return fewer bytes than asked, so the loop reads until the row is
                // full and treats a zero or negative count as truncation.
                while (o < rowBytes) {
                    val n = src.readAt(pos + o, buf, o.toInt(), (rowBytes - o).toInt())
                    if (n <= 0) throw DocError.Corrupted("psd_truncated"); o += n
                }
            }
            1 -> {
                val offs = rleOffsets!!
                val i = ch * height + row
                val a = offs[i]; val b = offs[i + 1]
                val len = (b - a).toInt()
                // A compressed row may be at most twice the unpacked row plus 128 bytes; a
                // negative or larger span is reported as psd_rle before anything is read.
                if (len < 0 || len > rowBytes * 2 + 128) throw DocError.Corrupted("psd_rle")
                packBits(readBytes(a, len), buf, rowBytes.toInt())
            }
            else -> throw IllegalStateException()
        }
    }

    /**
     * Clamps the rectangle to the canvas, then counts output pixels by ceiling division by the
     * step. Example: x=10, w=25, step=4 gives x0=10, x1=35 and ow=(25+3)/4=7, sampling columns 10,
     * 14, …, 34. A rectangle entirely off the canvas yields an empty result, not an error.
     */
    override fun decode(x: Int, y: Int, w: Int, h: Int, step: Int, cancel: CancelToken?): DecodedPixels {
        if (!compositeAvailable) throw DocError.NoPreview("psd_no_composite")
        val s = step.coerceAtLeast(1)
        val x0 = x.coerceIn(0, width); val y0 = y.coerceIn(0, height)
        val x1 = (x + w).coerceIn(x0, width); val y1 = (y + h).coerceIn(y0, height)
        val ow = (x1 - x0 + s - 1) / s; val oh = (y1 - y0 + s - 1) / s
        // The product is taken as a Long, so an oversized request is refused before the planes
        // below are allocated.
        if (ow.toLong() * oh > MAX_OUTPUT_PIXELS) throw DocError.ResourceLimit("psd_output_too_large")

        // 채널 평면 버퍼(출력 크기 기준, unsigned 0..255)
        val used = usedChannels()
        val planes = Array(used.size) { ByteArray(ow * oh) }
        val rowBuf = ByteArray(rowBytes.toInt().coerceAtLeast(1))

        // ZIP data cannot be entered at an arbitrary row, so those modes decode sequentially. For
        // raw and RLE, only the sampled rows are fetched.
        if (compression == 2 || compression == 3) {
            decodeZip(used, planes, x0, y0, x1, y1, s, ow, cancel)
        } else {
            for (pi in used.indices) {
                val ch = used[pi]; var oy = 0
                var yy = y0
                while (yy < y1) {
                    // Cancellation is polled every 64 output rows to keep the check cheap.
                    if (oy % 64 == 0) cancel?.check()
                    rawRow(ch, yy, rowBuf)
                    sampleRow(rowBuf, planes[pi], oy * ow, x0, x1, s)
                    oy++; yy += s
                }
            }
        }
        // Output is ow × oh ARGB pixels in row-major order.
        return DecodedPixels(ow, oh, compose(planes, ow * oh))
    }

    // ZIP: 채널별·행별(전체 이미지 데이터를 한 스트림으로 이어서 inflate) — 전체를 메모리에
    // 풀지 않고 필요한 평면만 추출. 32-bit ZIP+예측은 미지원(명시적 거절).
    private fun decodeZip(
        used: IntArray, planes: Array<ByteArray>, x0: Int, y0: Int, x1: Int, y1: Int,
        s: Int, ow: Int, cancel: CancelToken?,
    ) {
        if (compression == 3 && depth == 32) throw DocError.Unsupported("psd_zip_pred_32")
        val inf = Inflater()
        val inBuf = ByteArray(64 * 1024)
        var pos = imageDataOffset + 2
        // Refills the inflater with up to 64 KB from the current file position. It returns false
        // at the end of the source, and the caller then reports psd_zip_eof.
        fun fill(): Boolean {
            if (pos >= src.size) return false
            val n = src.readAt(pos, inBuf, 0, minOf(inBuf.size.toLong(), src.size - pos).toInt())
            if (n <= 0) return false
            pos += n; inf.setInput(inBuf, 0, n); return true
        }
        val row = ByteArray(rowBytes.toInt())
        try {
            // All channels share one deflate stream, so every row of every channel up to the
            // highest used index must be inflated in order, including rows that are not sampled.
            // Channels after the highest used one are never inflated.
            for (ch in 0..used.max()) {
                for (r in 0 until height) {
                    var got = 0
                    while (got < row.size) {
                        val k = inf.inflate(row, got, row.size - got)
                        // A zero return means the inflater is stalled. A finished stream or a
                        // dictionary request counts as corrupt data; otherwise more input is fed,
                        // and if none is left the data is truncated.
                        if (k == 0) {
                            if (inf.finished()) throw DocError.Corrupted("psd_zip_short")
                            if (inf.needsDictionary()) throw DocError.Corrupted("psd_zip")
                            if (inf.needsInput() && !fill()) throw DocError.Corrupted("psd_zip_eof")
                        } else got += k
                    }
                    // Prediction is undone on the whole row before sampling, because each value
                    // depends on every value to its left.
                    if (compression == 3) unpredict(row)   // ZIP 예측 되돌리기
                    // usedChannels returns consecutive indices from 0, so the plane slot equals
                    // the channel number for every channel in this loop.
                    val pi = used.indexOf(ch)
                    // Only rows on the sampling grid inside [y0, y1) are kept. With y0=5 and step
                    // 3, file rows 5, 8 and 11 become output rows 0, 1 and 2.
                    if (pi >= 0 && r in y0 until y1 && (r - y0) % s == 0) {
                        sampleRow(row, planes[pi], ((r - y0) / s) * ow, x0, x1, s)
                    }
                    if (r % 256 == 0) cancel?.check()
                }
            }
        } catch (e: DataFormatException) {
            // Inflater format errors become Corrupted. end() in finally frees the inflater's
            // native memory on every path.
            throw DocError.Corrupted("psd_zip", e)
        } finally {
            inf.end()
        }
    }

    /**
     * Reverses horizontal delta coding, where each sample is stored as its difference from the
     * left neighbour. At 8 bits the bytes wrap modulo 256, so stored 10, 5, 250 decode to 10, 15,
     * 9. At 16 bits the same sum runs on big-endian words modulo 65536. Other depths are left
     * unchanged, since 32-bit ZIP with prediction is refused earlier.
     */
    private fun unpredict(row: ByteArray) {
        if (depth == 8) { for (i in 1 until row.size) row[i] = (row[i] + row[i - 1]).toByte() }
        else if (depth == 16) {
            var prev = 0
            val words = row.size / 2
            for (i in 0 until words) {
                val v = (be16(row, i * 2) + prev) and 0xFFFF
                row[i * 2] = (v shr 8).toByte(); row[i * 2 + 1] = v.toByte(); prev = v
            }
        }
    }

    /** 한 행의 [x0,x1)에서 step마다 샘플을 뽑아 unsigned 바이트로 기록. */
    private fun sampleRow(row: ByteArray, plane: ByteArray, off: Int, x0: Int, x1: Int, s: Int) {
        // Writes one byte per sampled column, starting at off. At depth 1 the bit for column xx is
        // bit 7−(xx mod 8) of byte xx/8; a set bit becomes 0 and a clear bit 255, so set bits show
        // as black.
        var o = off; var xx = x0
        while (xx < x1) {
            plane[o++] = when (depth) {
                1 -> { val b = row[xx ushr 3].toInt(); val bit = (b shr (7 - (xx and 7))) and 1
                    if (bit == 1) 0.toByte() else (-1).toByte() }
                8 -> row[xx]
                16 -> row[xx * 2]                      // 상위 바이트
                32 -> { // float32 0..1 → 8비트, 감마 0.45(근사)
                    // Values are clamped to 0..1, raised to 1/2.2 and rounded, so 0.25 becomes
                    // 136.
                    val f = Float.fromBits(be32(row, xx * 4).toInt()).coerceIn(0f, 1f)
                    (Math.pow(f.toDouble(), 1.0 / 2.2) * 255 + 0.5).toInt().toByte()
                }
                else -> row[xx]
            }
            xx += s
        }
    }

    /** 합성에 쓰는 채널 인덱스들(색 채널 + 첫 추가채널=알파). */
    private fun usedChannels(): IntArray {
        // Mode 3 and Lab use three colour channels, CMYK four, and all other modes one. The next
        // channel is added as alpha only when the layer count was negative and such a channel
        // exists. Example: RGB with 5 channels and a negative count gives 0, 1, 2, 3.
        val color = when (colorMode) { 1 -> 1; 2 -> 1; 3 -> 3; 4 -> 4; 9 -> 3; else -> 1 }
        val alpha = firstAlphaIsTransparency && channels > color
        return IntArray(minOf(channels, color + if (alpha) 1 else 0)) { it }
    }

    /** 평면들 → ARGB_8888 */
    private fun compose(p: Array<ByteArray>, n: Int): IntArray {
        // When present, the alpha plane is the one right after the colour planes; without it every
        // pixel is opaque.
        val out = IntArray(n)
        val color = when (colorMode) { 1 -> 1; 2 -> 1; 3 -> 3; 4 -> 4; 9 -> 3; else -> 1 }
        val hasAlpha = p.size > color
        for (i in 0 until n) {
            val a = if (hasAlpha) unsignedAt(p[color], i) else 255
            val rgb = when (colorMode) {
                2 -> { // Indexed
                    val idx = unsignedAt(p[0], i)
                    val pal = palette
                    // The palette stores 256 reds, then 256 greens, then 256 blues. Without it,
                    // the index itself is shown as a grey level.
                    if (pal != null && pal.size >= 768) {
                        (unsignedAt(pal, idx) shl 16) or (unsignedAt(pal, 256 + idx) shl 8) or unsignedAt(pal, 512 + idx)
                    } else idx * 0x010101
                }
                3 -> (unsignedAt(p[0], i) shl 16) or (unsignedAt(p[1], i) shl 8) or unsignedAt(p[2], i)
                // Each of the first three bytes is scaled by the K byte over 255, so 255 in all
                // four channels gives white and K=0 gives black.
                4 -> { // CMYK→RGB(단순 근사)
                    val k = unsignedAt(p[3], i)
                    val r = unsignedAt(p[0], i) * k / 255; val g = unsignedAt(p[1], i) * k / 255; val b = unsignedAt(p[2], i) * k / 255
                    (r shl 16) or (g shl 8) or b
                }
                // Example: stored bytes 255, 128, 128 give L=100, a=0, b=0, which lab turns into
                // white.
                9 -> { // Lab(8비트 저장: L 0..100, a/b 0..255→-128..127)
                    val L = unsignedAt(p[0], i) * 100.0 / 255
                    val A = unsignedAt(p[1], i) - 128.0; val B = unsignedAt(p[2], i) - 128.0
                    lab(L, A, B)
                }
                else -> unsignedAt(p[0], i) * 0x010101      // Gray / 1비트 / 기타의 첫 채널
            }
            // Alpha fills the top byte; rgb already fits in the low 24 bits.
            out[i] = (a shl 24) or rgb
        }
        return out
    }

    /** Lab → sRGB, 근사 */
    private fun lab(l: Double, a: Double, b: Double): Int {
        // Converts Lab to XYZ against the D65 white point, then to linear sRGB with the standard
        // matrix, then applies the sRGB transfer curve. Each component is rounded and clamped to
        // 0..255, because Lab values can fall outside the sRGB range.
        val fy = (l + 16) / 116; val fx = fy + a / 500; val fz = fy - b / 200
        fun finv(t: Double) = if (t > 6.0 / 29) t * t * t else 3.0 * (6.0 / 29) * (6.0 / 29) * (t - 4.0 / 29)
        val x = 0.95047 * finv(fx); val y = finv(fy); val z = 1.08883 * finv(fz)
        var r = 3.2406 * x - 1.5372 * y - 0.4986 * z
        var g = -0.9689 * x + 1.8758 * y + 0.0415 * z
        var bl = 0.0557 * x - 0.2040 * y + 1.0570 * z
        fun gam(c: Double): Int { val v = if (c <= 0.0031308) 12.92 * c else 1.055 * Math.pow(c, 1 / 2.4) - 0.055; return (v * 255 + 0.5).toInt().coerceIn(0, 255) }
        return (gam(r) shl 16) or (gam(g) shl 8) or gam(bl)
    }

    private fun unsignedAt(a: ByteArray, i: Int) = a[i].toInt() and 0xFF

    companion object {
        /** 합성본 디코드 시 전체 픽셀 하드 상한(리소스 예산: RGBA 최대 ≈160MB + 채널 평면). */
        const val MAX_OUTPUT_PIXELS = 40_000_000L

        val MODE_NAMES = mapOf(0 to "비트맵", 1 to "회색조", 2 to "인덱스", 3 to "RGB", 4 to "CMYK", 7 to "다채널", 8 to "이중톤", 9 to "Lab")

        // PSB에서 길이가 64비트(8)인 고정 키 목록(그 외엔 32비트)
        private val LONG_KEYS = setOf(
            "LMsk", "Lr16", "Lr32", "Layr", "Mt16", "Mt32", "Mtrn", "Alph", "FMsk",
            "lnk2", "FEid", "FXid", "PxSD"
        )

        /**
         * Big-endian readers: be16 yields 0..65535, and be32 returns a Long so a 32-bit unsigned
         * value stays non-negative. be64 joins two be32 results.
         */
        fun be16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
        fun be32(b: ByteArray, i: Int) = ((be16(b, i).toLong() shl 16) or be16(b, i + 2).toLong())
        private fun be64(b: ByteArray) = (be32(b, 0) shl 32) or be32(b, 4)

        /**
         * Unpacks PackBits until outLen bytes are written or the input ends. A header n of 0..127
         * copies the next n+1 bytes; n of -1..-127 repeats the next byte 1−n times; -128 is
         * skipped. Example: 2, A, B, C, -3, D gives A B C D D D D. A run that would pass either
         * buffer end throws psd_rle, and short input leaves the rest of the row zero.
         */
        fun packBits(src: ByteArray, dst: ByteArray, outLen: Int) {
            var i = 0; var o = 0
            while (o < outLen && i < src.size) {
                val n = src[i++].toInt()
                when {
                    n >= 0 -> { val c = n + 1; if (i + c > src.size || o + c > outLen) throw DocError.Corrupted("psd_rle"); System.arraycopy(src, i, dst, o, c); i += c; o += c }
                    n != -128 -> { val c = 1 - n; if (i >= src.size || o + c > outLen) throw DocError.Corrupted("psd_rle"); val v = src[i++]; dst.fill(v, o, o + c); o += c }
                }
            }
            if (o < outLen) dst.fill(0, o, outLen)
        }

        /** 파일 열기(합성본 픽셀은 디코드 때 읽음). */
        fun parse(src: ByteSource, cancel: CancelToken?, limits: Limits): PsdImage {
            // The 26-byte header holds the signature, version, six reserved bytes, then channel
            // count, height, width, depth and colour mode, all big-endian.
            if (src.size < 26) throw DocError.Corrupted("psd_small")
            var p = 0L
            val h = src.readFully(p, 26); p = 26
            if (h[0] != '8'.code.toByte() || h[1] != 'B'.code.toByte() || h[2] != 'P'.code.toByte() || h[3] != 'S'.code.toByte()) throw DocError.Corrupted("psd_sig")
            val version = be16(h, 4)
            if (version != 1 && version != 2) throw DocError.Unsupported("psd_version")
            // Version 2 marks PSB, which allows larger canvases and uses wider length fields in
            // the RLE table and layer section.
            val psb = version == 2
            val channels = be16(h, 12); val height = be32(h, 14).toInt(); val width = be32(h, 18).toInt()
            val depth = be16(h, 22); val mode = be16(h, 24)
            val maxDim = if (psb) 300_000 else 30_000
            // Canvas sides are capped at 30,000 for PSD and 300,000 for PSB; channel counts
            // outside 1..56 count as corrupt.
            if (channels !in 1..56 || width !in 1..maxDim || height !in 1..maxDim) throw DocError.Corrupted("psd_header")
            if (depth !in setOf(1, 8, 16, 32)) throw DocError.Corrupted("psd_depth")
            // RGB and Lab need three colour channels, CMYK four.
            if (channels < when (mode) { 3, 9 -> 3; 4 -> 4; else -> 1 }) throw DocError.Corrupted("psd_header")
            // Every file gets LAYERS_NOT_COMPOSITED because only the stored composite is shown.
            // Lab and CMYK also get COLOR_APPROX because compose converts them approximately.
            val notes = linkedSetOf<DocWarning>(
                DocWarning.LAYERS_NOT_COMPOSITED,
            )
            if (mode == 9 || mode == 4) notes += DocWarning.COLOR_APPROX

            // 색 모드 데이터
            val cmLen = be32(src.readFully(p, 4), 0); p += 4
            // Only indexed files with at least 768 bytes of colour mode data keep a palette. The
            // section is skipped by its stated length in every mode.
            val palette = if (mode == 2 && cmLen >= 768) src.readFully(p, 768) else null
            p += cmLen

            // 이미지 리소스 섹션
            val resLen = be32(src.readFully(p, 4), 0); p += 4
            val resEnd = p + resLen
            if (resEnd > src.size) throw DocError.Corrupted("psd_resources")
            var hasRealMerged = true
            var thumb: ByteArray? = null; var dpi: Double? = null
            var q = p
            // A resource block is a 4-byte signature, a 2-byte id, a Pascal name padded to even
            // length, a 4-byte size and data padded to even length. An empty name takes 2 bytes,
            // so the size field sits 8 bytes after the block start. The walk stops at the first
            // unknown signature, and a block running past the section end is corrupt.
            while (q + 12 <= resEnd) {
                cancel?.check()
                val hdr = src.readFully(q, 7)
                val sig = String(hdr, 0, 4, Charsets.ISO_8859_1)
                if (sig != "8BIM" && sig != "MeSa" && sig != "AgHg" && sig != "PHUT" && sig != "DCSR") break
                val id = be16(hdr, 4)
                val nl = hdr[6].toInt() and 0xFF
                var nameField = 1 + nl; if (nameField % 2 == 1) nameField++   // 이름 필드는 짝수 길이
                val sizePos = q + 6 + nameField
                val size = be32(src.readFully(sizePos, 4), 0)
                val dataStart = sizePos + 4
                if (size < 0 || dataStart + size > resEnd) throw DocError.Corrupted("psd_resource")
                when (id) {
                    0x0421 /* 1057 */ -> { // 합성본 포함 여부
                        if (size >= 5) {
                            val b = src.readFully(dataStart + 4, 1)
                            // A zero byte at data offset 4 of resource 1057 means no real merged
                            // image. Files without this resource are assumed to have one.
                            hasRealMerged = b[0].toInt() != 0
                        }
                    }
                    0x0409 /* 1033 */, 0x040C /* 1036 */ -> {
                        if (size > 28 && size < 8_000_000) {
                            val d = src.readFully(dataStart, size.toInt())
                            // The thumbnail data begins with a 28-byte header whose first field,
                            // when 1, marks JPEG data; the rest is kept as the JPEG. Blocks of
                            // 8,000,000 bytes or more are ignored.
                            if (be32(d, 0) == 1L) thumb = d.copyOfRange(28, d.size)   // JFIF
                        }
                    }
                    // The horizontal resolution is 16.16 fixed point, so 0x00480000 gives 72 dpi.
                    0x03ED /* 1005 */ -> if (size >= 4) dpi = be32(src.readFully(dataStart, 4), 0) / 65536.0
                }
                // Odd-sized data is followed by one pad byte, which size and 1 adds.
                q = dataStart + size + (size and 1)     // 2바이트 정렬
            }
            p = resEnd

            // 레이어/마스크 섹션 — 레이어 이름만 읽고, 손상돼도 전체를 죽이지 않는다.
            val lmLen = if (psb) be64(src.readFully(p, 8)) else be32(src.readFully(p, 4), 0)
            p += if (psb) 8 else 4
            val lmEnd = p + lmLen
            if (lmEnd > src.size || lmLen < 0) throw DocError.Corrupted("psd_layers")
            val names = ArrayList<String>(); var firstAlpha = false
            // A Corrupted error inside the records is swallowed and keeps the names read so far;
            // other errors, such as the layer-count limit, still propagate.
            if (lmLen > 0) try {
                val liLen = if (psb) be64(src.readFully(p, 8)) else be32(src.readFully(p, 4), 0); p += if (psb) 8 else 4
                var r = p
                if (liLen > 2) {
                    // The layer count is signed. A negative value marks the composite's first
                    // extra channel as transparency, and its magnitude is the real count.
                    val count = be16(src.readFully(r, 2), 0).toShort().toInt(); r += 2
                    if (count < 0) firstAlpha = true
                    val n = abs(count)
                    if (n > 10_000) throw DocError.ResourceLimit("psd_too_many_layers")
                    for (i in 0 until n) {
                        cancel?.check()
                        // Each record starts with a 16-byte bounds rectangle and a channel count.
                        // Per-channel entries of 6 bytes (PSD) or 10 bytes (PSB) follow, then 12
                        // bytes of blend signature, key, opacity, clipping, flags and filler.
                        r += 16
                        val nch = be16(src.readFully(r, 2), 0); r += 2
                        r += nch.toLong() * (if (psb) 10 else 6); r += 12
                        val extraLen = be32(src.readFully(r, 4), 0); r += 4
                        val extraEnd = r + extraLen
                        var e = r
                        // The mask and blending-range blocks are skipped by their lengths. The
                        // Pascal name after them is padded to a multiple of 4 including its length
                        // byte, so a 5-character name takes 8 bytes.
                        val maskLen = be32(src.readFully(e, 4), 0); e += 4 + maskLen
                        val blendLen = be32(src.readFully(e, 4), 0); e += 4 + blendLen
                        val pnl = src.readFully(e, 1)[0].toInt() and 0xFF
                        var name = String(src.readFully(e + 1, pnl), charsetMac())
                        var consumed = 1 + pnl; while (consumed % 4 != 0) consumed++; e += consumed
                        // 추가 레이어 정보 태그
                        while (e + 12 <= extraEnd) {
                            val tag = src.readFully(e, 8)
                            val sig2 = String(tag, 0, 4, Charsets.ISO_8859_1)
                            if (sig2 != "8BIM" && sig2 != "8B64") break
                            val key = String(tag, 4, 4, Charsets.ISO_8859_1)
                            // Under PSB, a fixed set of keys uses an 8-byte length field; all
                            // other keys keep 4 bytes.
                            val longLength = psb && key in LONG_KEYS
                            val len = if (longLength) be64(src.readFully(e + 8, 8)) else be32(src.readFully(e + 8, 4), 0)
                            val data = e + 8 + (if (longLength) 8 else 4)
                            // A luni block replaces the Pascal name with a UTF-16BE name whose
                            // character count comes first. A count outside 1..1000 keeps the
                            // Pascal name.
                            if (key == "luni" && len >= 4) { // 유니코드 레이어 이름
                                val n2 = be32(src.readFully(data, 4), 0).toInt()
                                if (n2 in 1..1000) name = String(src.readFully(data + 4, n2 * 2), Charsets.UTF_16BE)
                            }
                            e = data + len + (len and 1)
                        }
                        names.add(name)
                        // The next record starts where this record's extra data ends, wherever the
                        // tag walk stopped.
                        r = extraEnd
                    }
                }
            } catch (_: DocError.Corrupted) { /* 레이어 이름만 못 읽음 — 합성본/리소스는 유효 */ }

            // The image data section starts right after the layer section. Its first two bytes are
            // the compression code, which decode and rleOffsets skip with their +2 offsets.
            p = lmEnd
            if (p + 2 > src.size) throw DocError.Corrupted("psd_no_image_data")
            val comp = be16(src.readFully(p, 2), 0)
            // Without merged pixels, the file opens only when a thumbnail exists and is flagged
            // PREVIEW_ONLY; decode will then refuse with psd_no_composite.
            if (!hasRealMerged) {
                if (thumb == null) throw DocError.NoPreview(
                    "psd_no_composite_no_thumb",
                    "이 포토샵 파일은 '호환성 최대화' 없이 저장되어 미리 볼 이미지가 없습니다."
                )
                notes += DocWarning.PREVIEW_ONLY
            }
            if (comp !in 0..3) throw DocError.Unsupported("psd_compression_$comp")

            // Layer records run from the bottom of the stack upward, so reversing them puts the
            // top layer first.
            return PsdImage(
                src, psb, channels, width, height, depth, mode, palette,
                imageDataOffset = p, compression = comp, hasRealMergedData = hasRealMerged,
                thumbnailJpeg = thumb, firstAlphaIsTransparency = firstAlpha,
                layerNames = names.reversed(), resolutionDpi = dpi, warnings = notes,
            )
        }

        /** MacRoman(미지원 시 ISO-8859-1) */
        private fun charsetMac(): Charset = try {
            // If the runtime lacks a MacRoman charset, the lookup exception is caught and
            // ISO-8859-1 is used instead.
            Charset.forName("x-MacRoman")
        } catch (e: Exception) { Charsets.ISO_8859_1 }
    }
}
