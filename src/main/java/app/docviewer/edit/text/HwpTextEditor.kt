package app.docviewer.edit.text

import app.docviewer.edit.EditException
import app.docviewer.edit.cfb.CfbFile

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * 한글(HWP 5.x) 본문의 글자만 고쳐 새 파일 바이트를 만든다.
 * 글자 모양 등 스타일은 그대로 두고, 바뀐 길이만큼 단락 꼬리 레코드의
 * 위치 필드(PARA_CHAR_SHAPE 8B / PARA_LINE_SEG 36B / PARA_RANGE_TAG 12B)에 delta를 적용한다.
 */
class HwpTextEditor private constructor(private val cfb: CfbFile, private val compressed: Boolean) {

    private class Rec(var tag: Int, val level: Int, var data: ByteArray)

    private class Para(
        val section: Int,
        /** 이 단락 헤더(PARA_HEADER)가 놓인 해당 섹션 안에서의 레코드 순번 */
        val headerIndex: Int,
        /** PARA_TEXT 정규화 텍스트를 만드는 문자 단위. str=화면 표현, wc=PARA_TEXT에서의 WCHAR 시작,
         *  wcLen, kind=0 일반 글자 1 특수 문자 2 컨트롤(보호), code=컨트롤 코드 */
        val units: List<Segment>,
        val where: String,
        /** PARA_TEXT의 WCHAR 길이. PARA_TEXT 없는 단락은 1. */
        val wcTotal: Int,
    ) {
        val text: String get() = units.joinToString("") { it.str }
    }

    private class Segment(val str: String, val wc: Int, val wcLen: Int, val kind: Int, val code: Int = 0)

    private class Section(val path: String, val recs: MutableList<Rec>)

    private val sections = ArrayList<Section>()
    private val paras = ArrayList<Para>()
    /** 사용자가 입력한 탭에 쓸 8 WCHAR 컨트롤 골격(문서에서 처음 만난 탭에서 가져온다). */
    private var tabTemplate: IntArray? = null

    /**
     * The index here is the key that apply() expects in its changes map.
     */
    fun paragraphs(): List<EditablePara> = paras.mapIndexed { i, p -> EditablePara(i, p.text, p.where) }

    private fun inflate(b: ByteArray): ByteArray {
        // nowrap=true means raw deflate with no zlib header, and deflate() below must match it.
        val inf = Inflater(true)
        inf.setInput(b)
        val out = ByteArrayOutputStream(b.size * 4)
        val buf = ByteArray(65536)
        try {
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                // This stops on truncated input instead of looping forever.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                out.write(buf, 0, n)
                // Output is capped at 300 MiB.
                if (out.size() > 300L * 1024 * 1024) throw EditException("본문이 너무 큽니다.")
            }
        } catch (e: DataFormatException) {
            throw EditException("한글 본문이 손상되었습니다.")
        } finally {
            inf.end()
        }
        return out.toByteArray()
    }

    private fun deflate(b: ByteArray): ByteArray {
        val d = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        d.setInput(b)
        d.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!d.finished()) {
            val n = d.deflate(buf)
            out.write(buf, 0, n)
        }
        d.end()
        return out.toByteArray()
    }

    private fun load() {
        val body = cfb.find("BodyText") ?: throw EditException("한글 본문이 없습니다.")
        val secs = body.children.filter { it.isStream && it.name.startsWith("Section") }
            .sortedWith(compareBy { it.name.removePrefix("Section").toIntOrNull() ?: 0 })
        for (s in secs) {
            val raw = if (compressed) inflate(s.data) else s.data
            val recs = ArrayList<Rec>()
            var p = 0
            // Trailing bytes shorter than a record header are ignored.
            while (p + 4 <= raw.size) {
                val h = le32(raw, p); p += 4
                // A 12-bit size of 0xFFF means the real size follows as a 4-byte value.
                var size = (h ushr 20) and 0xFFF
                if (size == 0xFFF) { size = le32(raw, p); p += 4 }
                // An extended size with the top bit set reads as negative and is rejected here.
                if (size < 0 || p + size > raw.size) throw EditException("한글 본문 구조가 손상되었습니다.")
                recs.add(Rec(h and 0x3FF, (h ushr 10) and 0x3FF, raw.copyOfRange(p, p + size)))
                p += size
            }
            sections.add(Section("BodyText/${s.name}", recs))
        }
        // 편집 단위 = PARA_HEADER(66). 레벨>0(표·글상자 안) 단락도 포함.
        for ((si, sec) in sections.withIndex()) {
            for ((ri, r) in sec.recs.withIndex()) {
                if (r.tag != PARA_HEADER) continue
                val nChars = le32(r.data, 0) and 0x7FFFFFFF
                val text = sec.recs.getOrNull(ri + 1)?.takeIf { it.tag == PARA_TEXT && it.level == r.level + 1 }
                    ?: if (nChars > 1) continue else null // 텍스트 레코드 없이 글자 수가 1보다 큰 단락은 건너뛴다
                val units = ArrayList<Segment>()
                // PARA_TEXT가 없으면 단락 끝(13) 하나만 있는 것으로 본다.
                var wcTotal = 1
                if (text != null) {
                    val d = text.data
                    val n = d.size / 2
                    var i = 0
                    while (i < n) {
                        val c = le16(d, i * 2)
                        when {
                            // The end marker gets no unit, but it still counts in wcTotal.
                            c == 13 -> { i++ /* 단락 끝 */ }
                            c == 9 -> {
                                // 탭은 '\t'로 보여 주고, 처음 만난 탭의 8 WCHAR 골격을 새 탭용으로 기억한다.
                                units.add(Segment("\t", i, 8, 1))
                                if (tabTemplate == null) tabTemplate = IntArray(8) { k -> le16(d, (i + k) * 2) }
                                i += 8
                            }
                            // Tab (9) is also in EIGHT, so it must be matched before this branch.
                            c in EIGHT -> {
                                units.add(Segment("￼", i, 8, 2, c)); i += 8
                            }
                            c >= 32 -> { units.add(Segment(c.toChar().toString(), i, 1, 0)); i++ }
                            c == 10 -> { units.add(Segment("\n", i, 1, 1, 0)); i++ }
                            // 특수 문자(하이픈·묶음 빈칸·고정폭 빈칸)는 보이는 글자로 바꿔 보여 준다.
                            c == 24 -> { units.add(Segment("-", i, 1, 1, 0)); i++ }
                            c == 30 -> { units.add(Segment("\u00A0", i, 1, 1, 0)); i++ }
                            c == 31 -> { units.add(Segment(" ", i, 1, 1, 0)); i++ }
                            else -> { units.add(Segment("￼", i, 1, 2, c)); i++ }
                        }
                    }
                    wcTotal = n
                }
                paras.add(Para(si, ri, units, if (r.level > 0) "표·글상자" else "본문", wcTotal))
            }
        }
    }

    fun apply(changes: Map<Int, String>): ByteArray {
        val touched = HashSet<Int>()
        // Paragraphs are edited from the highest record index down, so inserting a PARA_TEXT or
        // removing control records only shifts records whose paragraphs were already handled.
        for ((pid, newText) in changes.entries.sortedByDescending { paras.getOrNull(it.key)?.headerIndex ?: 0 }) {
            val para = paras.getOrNull(pid) ?: continue
            val old = para.text
            val d = diff(old, newText) ?: continue
            checkObjects(old, d)
            val ins = d.insert.replace("\r\n", "\n")

            val sec = sections[para.section]
            val hdr = sec.recs[para.headerIndex]

            // 표시 문자열 diff → PARA_TEXT WCHAR 구간으로 매핑.
            var off = 0; var wcStart = -1; var wcEnd = -1
            // This maps display offsets to WCHAR offsets by taking the first unit at or past each
            // offset. For units "a"(wc 0), tab(wc 1, 8 long) and "b"(wc 9), display offset 2 maps
            // to wc 9.
            for (u in para.units) { if (wcStart < 0 && off >= d.start) wcStart = u.wc; if (wcEnd < 0 && off >= d.oldEnd) wcEnd = u.wc; off += u.str.length }
            val endWc = para.wcTotal - 1 // 마지막 WCHAR(단락 끝 13) 위치
            // An offset past every unit falls on the paragraph-end WCHAR, so inserted text always
            // lands before the final 13.
            if (wcStart < 0) wcStart = endWc.coerceAtLeast(0)
            if (wcEnd < 0) wcEnd = endWc.coerceAtLeast(0)

            // 삽입할 WCHAR(줄바꿈→10, 탭→기억한 8 WCHAR 골격, 없으면 기본 탭 컨트롤).
            val tab = tabTemplate ?: intArrayOf(9, 0, 0, 0, 0, 0, 0, 9)
            // Each UTF-16 unit becomes one WCHAR, and a tab expands to 8 WCHARs.
            val insWc = ins.flatMap { c -> when (c) { '\t' -> tab.toList(); '\n' -> listOf(10); else -> listOf(c.code) } }

            // 삭제 구간에 든 확장 컨트롤은 그 CTRL_HEADER(71) 레코드와 함께 지운다.
            // 어떤 개체인지는 CTRL_HEADER의 컨트롤 ID로 판정한다.
            val delCtrl = ArrayList<Int>()
            run {
                var o = 0; var ext = 0
                // These are the paragraph's direct CTRL_HEADER children in order. The n-th
                // extended-control unit pairs with the n-th entry, so both lists must stay in
                // document order.
                val ctrlIdx = ((para.headerIndex + 1) until sec.recs.size)
                    .takeWhile { sec.recs[it].level > hdr.level }
                    .filter { sec.recs[it].tag == 71 && sec.recs[it].level == hdr.level + 1 }
                for (u in para.units) {
                    val inDel = o >= d.start && o < d.oldEnd
                    if (u.kind == 2 && u.code in EXTENDED) {
                        if (inDel) {
                            val ri = ctrlIdx.getOrNull(ext)
                                ?: throw TextEditException("개체 정보를 찾을 수 없어 지울 수 없습니다.")
                            val id = le32(sec.recs[ri].data, 0)
                            // The little-endian id is read from its high byte down. For example,
                            // 0x74626C20 gives "tbl ".
                            val tag = String(chars = charArrayOf(
                                ((id ushr 24) and 0xFF).toChar(), ((id ushr 16) and 0xFF).toChar(),
                                ((id ushr 8) and 0xFF).toChar(), (id and 0xFF).toChar()))
                            // 표·그림·도형·수식·각주·미주만 지울 수 있다.
                            if (tag !in DELETABLE) {
                                throw TextEditException("이 개체($tag)는 문서 구조와 묶여 있어 지울 수 없습니다. 표·그림·도형·수식만 지울 수 있어요.")
                            }
                            delCtrl.add(ri)
                        }
                        ext++
                    } else if (u.kind == 2 && inDel) {
                        throw TextEditException("이 자리의 숨은 기호는 지울 수 없습니다.")
                    }
                    o += u.str.length
                }
            }

            // Replacing WCHARs 3..5 (2 WCHARs) with 5 WCHARs gives delta 3.
            val delta = insWc.size - (wcEnd - wcStart)

            // 1) PARA_TEXT WCHAR 치환. 텍스트 레코드가 없으면 WCHAR 13만 가진 단락으로 보고 새 텍스트 레코드를 만든다.
            val textRec = sec.recs.getOrNull(para.headerIndex + 1)?.takeIf { it.tag == PARA_TEXT && it.level == hdr.level + 1 }
            val oldWc = textRec?.let { r -> IntArray(r.data.size / 2) { le16(r.data, it * 2) } } ?: intArrayOf(13)
            val nw = oldWc.copyOfRange(0, wcStart).toList() + insWc + oldWc.copyOfRange(wcEnd, oldWc.size).toList()
            val nb = ByteArray(nw.size * 2); nw.forEachIndexed { k, v -> le16put(nb, k * 2, v) }
            if (textRec != null) textRec.data = nb else sec.recs.add(para.headerIndex + 1, Rec(PARA_TEXT, hdr.level + 1, nb))
            hdr.data = hdr.data.copyOf().also {
                // The count becomes the new WCHAR total, including the final 13.
                le32put(it, 0, (le32(it, 0) and 0x80000000.toInt()) or nw.size) // 글자 수(최상위 비트 보존)
                if (insWc.contains(10)) le32put(it, 4, le32(it, 4) or 0x400) // 줄바꿈이 들어가면 0x400 비트를 켠다
            }

            // 2) 꼬리 위치 필드 delta 적용 + 같은 위치 중복 항목 정리
            var k = para.headerIndex + 1
            while (k < sec.recs.size && sec.recs[k].level > hdr.level) {
                val r = sec.recs[k]
                if (r.level == hdr.level + 1) when (r.tag) {
                    // After dedupe the entry count changes, so the header field at offset 12 (and
                    // at offset 16 for PARA_LINE_SEG) is rewritten from the new size.
                    PARA_CHAR_SHAPE -> { r.data = dedupe(r.data, 8) { b, o -> le32put(b, o, shift(wcStart, wcEnd, delta, le32(b, o))) }; le16put(hdr.data, 12, r.data.size / 8) }
                    PARA_LINE_SEG -> { r.data = dedupe(r.data, 36) { b, o -> le32put(b, o, shift(wcStart, wcEnd, delta, le32(b, o))) }; le16put(hdr.data, 16, r.data.size / 36) }
                    // Both the start and end of each 12-byte PARA_RANGE_TAG are shifted and never
                    // deduplicated. Trailing bytes short of a full entry are left as they are.
                    PARA_RANGE_TAG -> { val b = r.data.copyOf(); for (o in 0 until (b.size / 12) * 12 step 12) { le32put(b, o, shift(wcStart, wcEnd, delta, le32(b, o))); le32put(b, o + 4, shift(wcStart, wcEnd, delta, le32(b, o + 4))) }; r.data = b }
                }
                k++
            }

            // 3) 지운 컨트롤의 레코드 제거
            for (i in delCtrl.sortedDescending()) {
                // CTRL_HEADER와 그 아래 하위 레코드를 함께 지운다.
                var e = i + 1
                // Sub-records are the consecutive following records with a deeper level.
                while (e < sec.recs.size && sec.recs[e].level > sec.recs[i].level) e++
                repeat(e - i) { sec.recs.removeAt(i) }
            }
            touched.add(para.section)
        }
        // Only sections that actually changed are re-serialized and written back.
        for (si in touched) {
            val sec = sections[si]
            val raw = ByteArrayOutputStream()
            for (r in sec.recs) {
                // 크기가 4095 이상이면 헤더의 12비트 크기를 4095로 두고 실제 크기를 뒤따르는 4바이트에 쓴다.
                val size = r.data.size
                // The header packs tag into bits 0-9, level into 10-19 and size into 20-31. For
                // tag 67, level 1 and size 20, that is 67 | 1<<10 | 20<<20.
                val h = (r.tag and 0x3FF) or ((r.level and 0x3FF) shl 10) or ((if (size >= 0xFFF) 0xFFF else size) shl 20)
                raw.write(byteArrayOf(h.toByte(), (h shr 8).toByte(), (h shr 16).toByte(), (h ushr 24).toByte()))
                if (size >= 0xFFF) raw.write(byteArrayOf(size.toByte(), (size shr 8).toByte(), (size shr 16).toByte(), (size ushr 24).toByte()))
                raw.write(r.data)
            }
            val body = raw.toByteArray()
            val out = if (compressed) deflate(body) else body
            cfb.write(sec.path, out)
        }
        return cfb.toBytes()
    }

    /** 각 항목 앞 4바이트(글자 위치)를 move로 옮긴 뒤, 앞 항목보다 위치가 크지 않은 항목은 앞 항목을 대신하게 해 위치가 오름차순으로 하나씩만 남게 한다. */
    private fun dedupe(data: ByteArray, size: Int, move: (ByteArray, Int) -> Unit): ByteArray {
        val b = data.copyOf()
        val n = b.size / size
        for (i in 0 until n) {
            val at = i * size
            // 위치 0에서 시작하는 첫 항목은 옮기지 않는다.
            if (i > 0 || le32(b, 0) != 0) move(b, at)
        }
        val keep = ArrayList<Int>()
        for (i in 0 until n) {
            val pos = le32(b, i * size)
            // 앞 항목과 위치가 같거나 뒤집히면 뒤 항목만 남긴다.
            if (keep.isNotEmpty() && le32(b, keep.last() * size) >= pos) keep[keep.size - 1] = i else keep.add(i)
        }
        val out = ByteArrayOutputStream()
        for (i in keep) out.write(b, i * size, size)
        return out.toByteArray()
    }

    /**
     * Positions at or before a stay put, positions at or after e move by delta, and positions
     * inside the deleted span collapse to a. With a=3, e=5 and delta=3, position 2 stays 2, 6
     * becomes 9 and 4 becomes 3. When a == e, a position exactly at a does not move.
     */
    private fun shift(a: Int, e: Int, delta: Int, pos: Int) = when {
        pos <= a -> pos
        pos >= e -> pos + delta
        else -> a
    }

    companion object {
        const val PARA_HEADER = 66
        const val PARA_TEXT = 67
        const val PARA_CHAR_SHAPE = 68
        const val PARA_LINE_SEG = 69
        const val PARA_RANGE_TAG = 70

        private val EXTENDED = setOf(1, 2, 3, 11, 12, 14, 15, 16, 17, 18, 21, 22, 23)
        private val DELETABLE = setOf("tbl ", "gso ", "eqed", "fn  ", "en  ", "\$pic", "\$rec", "\$ell", "\$lin", "\$arc", "\$pol", "\$cur", "\$con")
        private val EIGHT = setOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23)

        fun open(src: ByteArray): HwpTextEditor {
            val cfb = CfbFile.read(src)
            val fh = cfb.read("FileHeader") ?: throw EditException("한글 문서 머리 정보가 없습니다.")
            // FileHeader must be at least 40 bytes, because the properties word at offset 36 is
            // read next.
            if (fh.size < 40 || !String(fh, 0, 17, Charsets.US_ASCII).startsWith("HWP Document File"))
                throw EditException("한글(HWP 5) 문서가 아닙니다.")
            val props = le32(fh, 36)
            // 속성 비트: 1=압축, 2=암호, 4=배포용
            if (props and 0x2 != 0) throw EditException("암호가 걸린 한글 문서는 편집할 수 없습니다.")
            if (props and 0x4 != 0) throw EditException("배포용 한글 문서는 편집할 수 없습니다.")
            val e = HwpTextEditor(cfb, props and 0x1 != 0)
            e.load()
            return e
        }

        private fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

        private fun le32(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) or
                ((b[i + 2].toInt() and 0xFF) shl 16) or ((b[i + 3].toInt() and 0xFF) shl 24)

        private fun le16put(b: ByteArray, i: Int, v: Int) {
            b[i] = v.toByte(); b[i + 1] = (v ushr 8).toByte()
        }

        private fun le32put(b: ByteArray, i: Int, v: Int) {
            b[i] = v.toByte(); b[i + 1] = (v ushr 8).toByte(); b[i + 2] = (v ushr 16).toByte(); b[i + 3] = (v ushr 24).toByte()
        }
    }
}
