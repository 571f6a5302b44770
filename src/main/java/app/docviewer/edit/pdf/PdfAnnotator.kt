/*
 * Turns marks drawn in display coordinates into PDF annotations. Display coordinates are in
 * points, with rotation applied and the origin at the top left. apply groups the marks by page and
 * builds a Mapper from each page's crop box and rotation. It fills the entries every annotation
 * shares, then hands each mark to highlight, ink or note. Each of these converts coordinates, adds
 * an appearance Form XObject built by form, adds the annotation object and returns its reference.
 * Each page's references are then passed to doc.appendAnnots in one call.
 */
package app.docviewer.edit.pdf

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

object PdfAnnotator {

    /**
     * Every annotation made here gets this key set to true, so it carries a custom marker of its
     * origin.
     */
    const val MARK_KEY = "DVEdit"
    const val AUTHOR = "문서편집기"

    data class Rgb(val r: Float, val g: Float, val b: Float) {
        companion object {
            /**
             * The top byte of argb is ignored, so alpha never reaches the colour; 0xFFFF8000 gives
             * r=1, g=128/255≈0.502, b=0.
             */
            fun of(argb: Int) = Rgb(
                ((argb shr 16) and 0xFF) / 255f,
                ((argb shr 8) and 0xFF) / 255f,
                (argb and 0xFF) / 255f
            )
        }
    }

    /** 표시 좌표계(회전 적용, PDF 포인트, 좌상단 원점) */
    data class Pt(val x: Float, val y: Float)

    /**
     * page is a zero-based index into doc.pages; apply reports it one-based when the page is
     * missing.
     */
    sealed interface Mark { val page: Int }

    /** 형광펜 — 글자를 가리지 않게 Multiply 블렌딩 */
    data class Highlight(override val page: Int, val rects: List<FloatArray>, val color: Rgb) : Mark
    /** 펜/서명 — 잉크 스트로크 */
    data class Ink(
        override val page: Int, val strokes: List<List<Pt>>, val color: Rgb,
        val width: Float, val isSignature: Boolean = false
    ) : Mark
    /** 메모 */
    data class Note(
        override val page: Int, val rect: FloatArray, val text: String,
        val imageW: Int, val imageH: Int, val rgba: ByteArray
    ) : Mark

    /**
     * 표시 좌표 → 페이지 좌표 매핑.
     * Normal:  page = (cb.x0 + dx, cb.y1 - dy)
     * Rot 90:  page = (cb.x0 + dy, cb.y0 + dx)
     * Rot 180: page = (cb.x1 - dx, cb.y0 + dy)
     * Rot 270: page = (cb.x1 - dy, cb.y1 - dx)
     */
    class Mapper(val page: PdfDocument.Page) {
        /**
         * The crop box is read as [x0, y0, x1, y1].
         */
        private val cb = page.cropBox
        val rot: Int = page.rotate
        /**
         * A page turned by 90 or 270 swaps the visible width and height; a 612×792 box at rot 90
         * gives displayW 792 and displayH 612.
         */
        val displayW: Double get() = if (rot % 180 == 0) cb[2] - cb[0] else cb[3] - cb[1]
        val displayH: Double get() = if (rot % 180 == 0) cb[3] - cb[1] else cb[2] - cb[0]

        /**
         * Any rotation other than 90, 180 or 270 falls to the unrotated branch. With
         * cb=[0,0,612,792], display point (10,20) maps to (10,772) at rot 0 and to (20,10) at rot
         * 90.
         */
        fun map(dx: Double, dy: Double): DoubleArray = when (rot) {
            90 -> doubleArrayOf(cb[0] + dy, cb[1] + dx)
            180 -> doubleArrayOf(cb[2] - dx, cb[1] + dy)
            270 -> doubleArrayOf(cb[2] - dy, cb[3] - dx)
            else -> doubleArrayOf(cb[0] + dx, cb[3] - dy)
        }

        /** 표시 좌표계 사각형을 페이지 좌표계 (x0,y0,x1,y1)로 */
        fun rect(r: FloatArray): DoubleArray {
            // Both corners are mapped and then reordered with min/max, because rotation can swap
            // which corner is lower. At rot 180 with cb x1=612, [10,20,110,70] maps to (602,20)
            // and (502,70) and becomes [502,20,602,70].
            val a = map(r[0].toDouble(), r[1].toDouble())
            val b = map(r[2].toDouble(), r[3].toDouble())
            return doubleArrayOf(min(a[0], b[0]), min(a[1], b[1]), max(a[0], b[0]), max(a[1], b[1]))
        }
    }

    fun apply(doc: PdfDocument, marks: List<Mark>, now: ZonedDateTime = ZonedDateTime.now()) {
        // Builds a PDF date string in the form D:YYYYMMDDHHmmss+HH'mm'. An offset of Z becomes
        // +00'00', and +09:00 becomes +09'00'.
        val dateStr = PStr(
            ("D:" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) +
                now.offset.id.replace("Z", "+00:00").replace(":", "'").let {
                    // Only the plain ±HH'mm form, six characters long, gets the closing
                    // apostrophe; longer offset ids are left as they are.
                    if (it.length == 6) "$it'" else it
                }).toByteArray(Charsets.ISO_8859_1)
        )
        // seq is not reset per page, so each NM value is unique within one apply call.
        var seq = 0
        // groupBy keeps pages in the order they first appear in marks, and each page's marks keep
        // their input order.
        for ((pageIdx, group) in marks.groupBy { it.page }) {
            val page = doc.pages.getOrNull(pageIdx)
                ?: throw PdfEditException("${pageIdx + 1}쪽을 찾을 수 없습니다.")
            val map = Mapper(page)
            val annots = group.map { m ->
                seq++
                val annot = PDict()
                annot["Type"] = name("Annot")
                // Flag value 4 is the PDF Print flag, so the mark also appears when printed.
                annot["F"] = num(4)
                annot["P"] = page.ref
                annot["M"] = dateStr
                annot["NM"] = PStr.text("dv-${now.toEpochSecond()}-$seq")
                annot["T"] = PStr.text(AUTHOR)
                annot[MARK_KEY] = PBool(true)
                when (m) {
                    is Highlight -> highlight(doc, annot, m, map)
                    is Ink -> ink(doc, annot, m, map)
                    is Note -> note(doc, annot, m, map)
                }
            }
            // Each page is updated once, with all of its new annotation references together.
            doc.appendAnnots(page, annots)
        }
    }

    private fun rectArr(r: DoubleArray): PArr = arr(num(r[0]), num(r[1]), num(r[2]), num(r[3]))

    /**
     * The content is deflated, so the stream carries FlateDecode. Without a matrix, the content is
     * drawn directly in the coordinates of bbox.
     */
    private fun form(bbox: DoubleArray, content: String, resources: PDict = PDict(), matrix: PArr? = null): PStream {
        val dict = PDict()
        dict["Type"] = name("XObject")
        dict["Subtype"] = name("Form")
        dict["BBox"] = rectArr(bbox)
        dict["Resources"] = resources
        if (matrix != null) dict["Matrix"] = matrix
        dict["Filter"] = name("FlateDecode")
        return PStream(dict, Flate.deflate(content.toByteArray(Charsets.ISO_8859_1)))
    }

    // ── 형광펜 (Highlight, Multiply) ──
    private fun highlight(doc: PdfDocument, annot: PDict, m: Highlight, map: Mapper): PRef {
        // The page-space rectangles are unioned into the bounding box; an empty rects list makes
        // minOf throw NoSuchElementException.
        val rs = m.rects.map { map.rect(it) }
        val bb = doubleArrayOf(
            rs.minOf { it[0] }, rs.minOf { it[1] }, rs.maxOf { it[2] }, rs.maxOf { it[3] }
        )
        val quads = PArr()
        for (r in m.rects) {
            // 표시 좌표 사각형의 4모서리를 페이지 좌표로
            val corners = listOf(
                map.map(r[0].toDouble(), r[1].toDouble()),
                map.map(r[2].toDouble(), r[1].toDouble()),
                map.map(r[0].toDouble(), r[3].toDouble()),
                map.map(r[2].toDouble(), r[3].toDouble())
            )
            // Each display rectangle adds eight numbers: the corners (x0,y0), (x1,y0), (x0,y1) and
            // (x1,y1). Each corner is mapped on its own, so rotation carries through.
            for (c in corners) { quads.items.add(num(c[0])); quads.items.add(num(c[1])) }
        }
        val c = m.color
        // GS0 switches to Multiply blending before the fill colour is set.
        val sb = StringBuilder("/GS0 gs ${fmt(c.r.toDouble())} ${fmt(c.g.toDouble())} ${fmt(c.b.toDouble())} rg\n")
        // re takes x, y, width and height, so each page rectangle is turned from corners into a
        // size.
        for (r in rs) sb.append("${fmt(r[0])} ${fmt(r[1])} ${fmt(r[2] - r[0])} ${fmt(r[3] - r[1])} re\n")
        // One f fills every rectangle appended above in a single operation.
        sb.append("f\n")
        val extGs = dict("GS0" to dict("Type" to name("ExtGState"), "BM" to name("Multiply"), "ca" to num(1), "CA" to num(1)))
        val ap = doc.add(form(bb, sb.toString(), dict("ExtGState" to extGs)))

        annot["Subtype"] = name("Highlight")
        annot["Rect"] = rectArr(bb)
        annot["QuadPoints"] = quads
        annot["C"] = arr(num(c.r.toDouble()), num(c.g.toDouble()), num(c.b.toDouble()))
        annot["AP"] = dict("N" to ap)
        return doc.add(annot)
    }

    // ── 펜/서명 (Ink) ──
    private fun ink(doc: PdfDocument, annot: PDict, m: Ink, map: Mapper): PRef {
        val strokes = m.strokes.filter { it.isNotEmpty() }.map { s ->
            s.map { map.map(it.x.toDouble(), it.y.toDouble()) }
        }
        if (strokes.isEmpty()) throw PdfEditException("빈 선은 저장할 수 없습니다.")

        // The box is grown by the full line width on every side so round caps and joins are not
        // cut off by the BBox.
        val pad = m.width.toDouble()
        val xs = strokes.flatMap { s -> s.map { it[0] } }
        val ys = strokes.flatMap { s -> s.map { it[1] } }
        val bb = doubleArrayOf(xs.min() - pad, ys.min() - pad, xs.max() + pad, ys.max() + pad)

        val c = m.color
        // 1 J and 1 j select round caps and round joins; RG sets the stroke colour.
        val sb = StringBuilder("${fmt(m.width.toDouble())} w 1 J 1 j ${fmt(c.r.toDouble())} ${fmt(c.g.toDouble())} ${fmt(c.b.toDouble())} RG\n")
        val inkList = PArr()
        for (s in strokes) {
            // 단일 점은 겹친 짧은 선으로
            val pts = if (s.size == 1) listOf(s[0], doubleArrayOf(s[0][0] + 0.01, s[0][1])) else s
            sb.append("${fmt(pts[0][0])} ${fmt(pts[0][1])} m\n")
            for (i in 1 until pts.size) sb.append("${fmt(pts[i][0])} ${fmt(pts[i][1])} l\n")
            sb.append("S\n")
            // InkList holds one flat x,y array per stroke, using the same points as the drawn
            // path.
            inkList.items.add(PArr(pts.flatMap { listOf(num(it[0]), num(it[1])) }.toMutableList()))
        }
        val ap = doc.add(form(bb, sb.toString()))

        annot["Subtype"] = name("Ink")
        annot["Rect"] = rectArr(bb)
        annot["InkList"] = inkList
        annot["C"] = arr(num(c.r.toDouble()), num(c.g.toDouble()), num(c.b.toDouble()))
        annot["BS"] = dict("W" to num(m.width.toDouble()), "S" to name("S"))
        if (m.isSignature) annot["Contents"] = PStr.text("서명")
        annot["AP"] = dict("N" to ap)
        return doc.add(annot)
    }

    // ── 메모 (FreeText + 텍스트 이미지) ──
    private fun note(doc: PdfDocument, annot: PDict, m: Note, map: Mapper): PRef {
        // The buffer must hold exactly four bytes per pixel; any other size fails here before
        // anything is added to doc.
        require(m.rgba.size == m.imageW * m.imageH * 4) { "메모 그림 크기 오류" }
        val rgb = ByteArray(m.imageW * m.imageH * 3)
        val alpha = ByteArray(m.imageW * m.imageH)
        for (i in 0 until m.imageW * m.imageH) {
            rgb[i * 3] = m.rgba[i * 4]
            rgb[i * 3 + 1] = m.rgba[i * 4 + 1]
            rgb[i * 3 + 2] = m.rgba[i * 4 + 2]
            alpha[i] = m.rgba[i * 4 + 3]
        }
        // 알파 채널은 SMask로 분리한다
        val smaskDict = dict(
            "Type" to name("XObject"), "Subtype" to name("Image"),
            "Width" to num(m.imageW), "Height" to num(m.imageH),
            "ColorSpace" to name("DeviceGray"), "BitsPerComponent" to num(8),
            "Filter" to name("FlateDecode")
        )
        // The alpha bytes become an 8-bit gray image that the RGB image uses as its soft mask.
        val smask = doc.add(PStream(smaskDict, Flate.deflate(alpha)))
        val imgDict = dict(
            "Type" to name("XObject"), "Subtype" to name("Image"),
            "Width" to num(m.imageW), "Height" to num(m.imageH),
            "ColorSpace" to name("DeviceRGB"), "BitsPerComponent" to num(8),
            "SMask" to smask, "Interpolate" to PBool(true),
            "Filter" to name("FlateDecode")
        )
        val image = doc.add(PStream(imgDict, Flate.deflate(rgb)))

        // Rect는 페이지 좌표
        val rect = map.rect(m.rect)
        // The width and height are taken in display space, so they match the note as seen, before
        // rotation.
        val w = (m.rect[2] - m.rect[0]).toDouble()
        val h = (m.rect[3] - m.rect[1]).toDouble()

        // 외관 스트림을 페이지 회전만큼 돌린다
        val (ca, sa) = when (map.rot) { 90 -> 0 to 1; 180 -> -1 to 0; 270 -> 0 to -1; else -> 1 to 0 }
        // With rot 90 the matrix is [0 1 -1 0 0 0]. A 100×40 BBox then becomes 40 wide and 100
        // tall, which fits the page-space Rect of a note drawn 100 wide and 40 high on screen.
        val matrix = arr(num(ca), num(sa), num(-sa), num(ca), num(0), num(0))
        val bb = doubleArrayOf(0.0, 0.0, w, h)
        // An image fills the unit square, so the cm scales it to w×h before Do draws it.
        val content = "q ${fmt(w)} 0 0 ${fmt(h)} 0 0 cm /Im0 Do Q\n"
        val ap = doc.add(form(bb, content, dict("XObject" to dict("Im0" to image)), matrix))

        annot["Subtype"] = name("FreeText")
        annot["Rect"] = rectArr(rect)
        annot["Contents"] = PStr.text(m.text)
        // The default appearance asks for 12-point Helvetica in black.
        annot["DA"] = PStr("/Helv 12 Tf 0 g".toByteArray(Charsets.UTF_8))
        annot["IT"] = name("FreeText")
        // A border width of 0 draws no frame around the note.
        annot["BS"] = dict("W" to num(0))
        // 회전된 페이지면 회전 값을 주석에도 기록한다
        if (map.rot != 0) annot["Rotate"] = num(map.rot)
        annot["AP"] = dict("N" to ap)
        return doc.add(annot)
    }

    private fun fmt(v: Double): String = PNum.fmt(v)
}
