/*
 * Opens a Word 97-2003 binary document from a compound file, rebuilds its main text from the piece
 * table, and splits that text into editable paragraphs with field markers masked. `open` checks
 * the header and calls `load`, which fills `pieces`, `paras`, `prc` and the FIB offsets that
 * `apply` relies on later. `apply` turns each changed paragraph into a CP range. Edits that keep
 * the length and fit the piece encoding overwrite `wd` directly. Other edits go through
 * `replaceRange`, which appends UTF-16 text and a one-run CHPX page to a staging copy, rebuilds
 * `pieces` and shifts CPs in the table stream. When any edit grew or shrank the text, a new CLX
 * and PlcBteChpx are appended to the table stream and the FIB is repointed at them.
 */
package app.docviewer.edit.text

import app.docviewer.edit.EditException
import app.docviewer.edit.cfb.CfbFile
import app.docviewer.word.CP1252_HI
import java.io.ByteArrayOutputStream

/**
 * 워드 97-2003(.doc) 텍스트 편집기 — [CfbFile]로 스트림을 읽고 쓴다.
 * 글자 수가 같고 기존 인코딩으로 쓸 수 있는 변경은 본문 바이트만 바꾸고(서식 보존),
 * 길이가 변하면 WordDocument 끝에 새 조각을 붙이고 piece table(CLX)과 PlcBteChpx를 다시 쓴다.
 */
class DocTextEditor private constructor(private val cfb: CfbFile, private val wd: ByteArray) {
    /**
     * Set from a header flag in `open`; picks whether "1Table" or "0Table" is read in `load` and
     * rewritten in `apply`.
     */
    private var table1 = false
    /**
     * Table stream bytes; `replaceRange` shifts CPs inside it in place, and `apply` appends new
     * structures after a copy of it.
     */
    private lateinit var tbl: ByteArray

    /**
     * A run of CPs [cp0, cp1) whose characters start at byte offset fc in WordDocument, one byte
     * per char when compressed and UTF-16LE otherwise; prm is carried through unchanged.
     */
    internal class Piece(
        var cp0: Int,
        var cp1: Int,
        val fc: Int,
        val compressed: Boolean,
        val prm: Int = 0,
    ) {
        val bpc get() = if (compressed) 1 else 2
    }

    private val pieces = ArrayList<Piece>()

    /**
     * cp0 is the paragraph's first CP. Each raw character maps to exactly one display character,
     * so an offset into text is also a CP offset from cp0.
     */
    private class Para(val cp0: Int, val text: String, val where: String)

    private val paras = ArrayList<Para>()

    fun paragraphs(): List<EditablePara> = paras.mapIndexed { i, p -> EditablePara(i, p.text, p.where) }

    /**
     * Bytes of the type-1 CLX entries that come before the piece table, copied verbatim into the
     * rebuilt CLX.
     */
    private var prc = ByteArray(0)
    /**
     * Offset of the FIB fc/lcb pair array; the 16-bit count of pairs sits at fcStart - 2.
     */
    private var fcStart = 0
    /**
     * Start of the FIB 32-bit value array; +0 is rewritten with the stream size and +12 holds
     * ccpText.
     */
    private var lwStart = 0

    private fun load(table1: Boolean) {
        this.table1 = table1
        tbl = cfb.read(if (table1) "1Table" else "0Table")
            ?: throw EditException("워드 문서 표 정보가 없습니다.")
        need(wd.size >= 34)
        val csw = le16(wd, 32)
        need(32 + 2 + csw * 2 + 2 <= wd.size)
        // Skips the 32-byte base, the csw count, csw 16-bit words and the cslw count, e.g. csw 14
        // gives 32 + 2 + 28 + 2 = 64.
        lwStart = 32 + 2 + csw * 2 + 2
        need(lwStart + 16 <= wd.size)
        val ccpText = le32(wd, lwStart + 12)
        val cslw = le16(wd, 32 + 2 + csw * 2)
        // Continues past cslw 32-bit values and the pair count, e.g. cslw 22 after lwStart 64
        // gives 64 + 88 + 2 = 154.
        fcStart = 32 + 2 + csw * 2 + 2 + cslw * 4 + 2
        need(fcStart + 66 * 4 + 8 <= wd.size)
        val clxFc = le32(wd, fcStart + 66 * 4)
        val clxLcb = le32(wd, fcStart + 66 * 4 + 4)
        need(clxFc >= 0 && clxLcb >= 0 && clxFc.toLong() + clxLcb <= tbl.size)
        var pos = clxFc
        val end = clxFc + clxLcb
        // Walks CLX entries: type 1 has a 16-bit length then data, type 2 is the piece table and
        // ends the walk, and anything else aborts.
        while (pos < end) {
            val t = tbl[pos].toInt() and 0xFF
            when (t) {
                1 -> {
                    need(pos + 3 <= end)
                    val len = le16(tbl, pos + 1)
                    need(pos.toLong() + 3 + len <= end)
                    prc += tbl.copyOfRange(pos, pos + 3 + len); pos += 3 + len
                }
                2 -> {
                    need(pos + 5 <= end)
                    val lcb = le32(tbl, pos + 1)
                    need(lcb >= 4 && pos.toLong() + 5 + lcb <= end)
                    // The piece table holds n + 1 CPs then n 8-byte descriptors (2 bytes, 4-byte
                    // fc, 2-byte prm), so lcb 28 gives 2 pieces.
                    val n = (lcb - 4) / 12
                    val b = pos + 5
                    var prev = 0
                    for (i in 0 until n) {
                        val c0 = le32(tbl, b + i * 4)
                        val c1 = le32(tbl, b + (i + 1) * 4)
                        need(c0 >= prev && c1 >= c0)
                        prev = c1
                        val fcr = le32(tbl, b + (n + 1) * 4 + i * 8 + 2)
                        // With bit 0x40000000 set the stored value is twice the byte offset of
                        // one-byte text, hence the halving here and the doubling when writing
                        // back.
                        val comp = (fcr and 0x40000000) != 0
                        val fc = if (comp) (fcr and 0x3FFFFFFF) / 2 else fcr
                        // Guarantees every byte that `charAt` reads for this piece lies inside wd.
                        need(fc >= 0 && fc.toLong() + (c1 - c0).toLong() * (if (comp) 1 else 2) <= wd.size)
                        pieces.add(Piece(c0, c1, fc, comp, le16(tbl, b + (n + 1) * 4 + i * 8 + 6)))
                    }
                    break
                }
                else -> throw EditException("워드 문서 구조를 읽을 수 없습니다.")
            }
        }
        if (pieces.isEmpty()) throw EditException("워드 문서 구조를 읽을 수 없습니다.")
        val all = StringBuilder()
        var cp = 0
        // Only the first ccpText characters are taken; once the limit is hit, every remaining
        // character breaks out immediately.
        for (pc in pieces) for (c in pc.cp0 until pc.cp1) {
            if (cp >= ccpText) break
            all.append(charAt(pc, c)); cp++
        }
        var pstart = 0
        val raw = all.toString()
        var field = 0  // 열린 필드 깊이
        val disp = StringBuilder()
        for (i in raw.indices) {
            val c = raw[i]
            when {
                // Paragraph marks and cell ends close a paragraph without joining its text; the
                // next paragraph starts one CP later.
                c == '\r' || c == '\u0007' -> { paras.add(Para(pstart, disp.toString(), "")); disp.setLength(0); pstart = i + 1 }
                // Field depth rises at each begin marker, and every marker becomes OBJECT_CHAR so
                // the one-character-per-CP mapping holds.
                c == '\u0013' -> { field++; disp.append(OBJECT_CHAR) }
                c == '\u0014' || c == '\u0015' -> {
                    if (c == '\u0015' && field > 0) field--
                    disp.append(OBJECT_CHAR)  // 구분자·끝 모두 숨김
                }
                // Outside fields, 0x0B is shown as '\n'; `apply` maps '\n' back to 0x0B.
                c == '\t' -> disp.append(if (field > 0) OBJECT_CHAR else '\t')
                c.code == 0x0B -> disp.append(if (field > 0) OBJECT_CHAR else '\n')
                c.code in 0..31 -> disp.append(OBJECT_CHAR)
                else -> {
                    // 필드 코드 영역(시작 13과 구분자 14 사이)은 ￼로 숨긴다
                    val inCode = field > 0 && fieldCode(raw, i)
                    disp.append(if (inCode) OBJECT_CHAR else c)
                }
            }
        }
        // Trailing text with no final paragraph mark still becomes a paragraph.
        if (disp.isNotEmpty()) paras.add(Para(pstart, disp.toString(), ""))
    }

    private fun need(ok: Boolean) {
        if (!ok) throw EditException("워드 문서 구조를 읽을 수 없습니다.")
    }

    // 뒤로 훑어 구분자(14)보다 시작(13)이 먼저 나오면 필드 코드 영역이다.
    private fun fieldCode(raw: String, i: Int): Boolean {
        for (j in i downTo 0) {
            when (raw[j]) {
                '\u0014' -> return false
                '\u0013' -> return true
            }
        }
        return false
    }

    /**
     * Compressed bytes 0x80-0x9F map through CP1252_HI and other bytes are taken as code points;
     * uncompressed text is one little-endian UTF-16 unit.
     */
    private fun charAt(pc: Piece, cp: Int): Char {
        val o = cp - pc.cp0
        return if (pc.compressed) {
            val b = wd[pc.fc + o].toInt() and 0xFF
            if (b in 0x80..0x9F) CP1252_HI[b - 0x80] else b.toChar()
        } else le16(wd, pc.fc + o * 2).toChar()
    }

    /**
     * Keys are paragraph indices; unknown indices and unchanged texts are skipped. Returns the
     * whole compound file.
     */
    fun apply(changes: Map<Int, String>): ByteArray {
        // 1) 문단별 diff → (cp시작, cp끝, 삽입문자열[개행→\x0B]) 수집
        val ops = ArrayList<Triple<Int, Int, String>>()
        for ((i, new0) in changes) {
            val p = paras.getOrNull(i) ?: continue
            val d = diff(p.text, new0) ?: continue
            checkObjects(p.text, d, false)
            if (d.insert.any { it == '\r' }) throw TextEditException("문단 나누기(엔터)는 넣을 수 없습니다. 줄바꿈으로 넣어 주세요.")
            // Diff offsets are added to cp0 directly because display text has one character per
            // CP; newlines become 0x0B line breaks.
            ops.add(Triple(p.cp0 + d.start, p.cp0 + d.oldEnd, d.insert.replace('\n', '\u000b')))
        }
        // With no effective change the compound file is serialised unchanged.
        if (ops.isEmpty()) return cfb.toBytes()

        // Starts as a copy of wd; `replaceRange` appends new text and CHPX pages after it.
        val staging = ByteArrayOutputStream(wd.size + 65536)
        staging.write(wd)
        var anyGrow = false
        // 2) 뒤(높은 cp)부터 적용 → 앞쪽 인덱스 불변
        for ((a, b, ins) in ops.sortedByDescending { it.first }) {
            // 길이가 같고 기존 인코딩으로 쓸 수 있으면 바이트만 치환(서식 보존), 아니면 새 조각으로 교체.
            if (ins.length == b - a && canInPlace(a, ins)) {
                inPlace(a, ins); continue
            }
            replaceRange(a, b, ins, staging); anyGrow = true
        }
        // Only wd bytes changed, so the table stream and FIB pointers stay as they were.
        if (!anyGrow) {
            cfb.write("WordDocument", wd)
            return cfb.toBytes()
        }

        val nwd = staging.toByteArray()
        // Also brings over the ccpText updates that `replaceRange` wrote into wd after staging was
        // filled.
        System.arraycopy(wd, 0, nwd, 0, wd.size)  // 제자리 치환된 본문을 반영

        // Pair f sits at fcStart + f * 8, fc first and lcb next.
        fun putFcLcb(nwd: ByteArray, f: Int, fc: Int, lcb: Int) {
            put32(nwd, fcStart + f * 8, fc)
            put32(nwd, fcStart + f * 8 + 4, lcb)
        }

        // 3) 표 스트림 재작성: CLX(PlcPcd)와 PlcBteChpx를 끝에 붙이고 FIB fc/lcb 갱신
        val out = ByteArrayOutputStream(tbl.size + 8192)
        // The old table bytes stay intact and new structures are appended, so offsets into the old
        // part remain valid.
        out.write(tbl)
        val clxOut = ByteArrayOutputStream()
        clxOut.write(prc)  // Prc 항목은 그대로
        val pcd = ByteArrayOutputStream()
        // Piece table layout: each piece's cp0, the last cp1, then per piece two zero bytes, the
        // encoded fc and prm.
        for (pc in pieces) pcd.write(le32b(pc.cp0))
        pcd.write(le32b(pieces.last().cp1))
        for (pc in pieces) {
            pcd.write(byteArrayOf(0, 0))
            val fcr = if (pc.compressed) (pc.fc * 2) or 0x40000000 else pc.fc
            pcd.write(le32b(fcr))
            pcd.write(byteArrayOf(pc.prm.toByte(), (pc.prm shr 8).toByte()))
        }
        val pcdT = pcd.toByteArray()
        clxOut.write(byteArrayOf(0x02)); clxOut.write(le32b(pcdT.size)); clxOut.write(pcdT)
        val clxFc = out.size(); val clxB = clxOut.toByteArray(); out.write(clxB)
        putFcLcb(nwd, 33, clxFc, clxB.size)

        // 새 조각의 CHPX 페이지까지 포함한 PlcBteChpx
        val chpxFc = out.size(); val chpxB = chpxPlc(); out.write(chpxB)
        putFcLcb(nwd, 12, chpxFc, chpxB.size)
        // 일부 FIB 항목(8, 55, 91)은 lcb를 0으로 비운다
        for (f in intArrayOf(8, 55, 91)) {
            // Only touches pairs that lie inside nwd and whose index is below the pair count
            // stored before fcStart.
            if (fcStart + f * 8 + 8 <= nwd.size && f < le16(wd, fcStart - 2)) putFcLcb(nwd, f, le32(nwd, fcStart + f * 8), 0)
        }
        put16(nwd, 10, le16(nwd, 10) or 4)  // 복합(fComplex) 비트 설정
        put32(nwd, lwStart, nwd.size)  // cbMac = 새 WordDocument 크기
        cfb.write("WordDocument", nwd)
        cfb.write(if (table1) "1Table" else "0Table", out.toByteArray())
        return cfb.toBytes()
    }

    // 길이 불변 변경을 바이트에 직접 반영(서식·구조 보존).
    private fun inPlace(a: Int, ins: String) {
        for (k in ins.indices) {
            val pc = pieces.first { a + k >= it.cp0 && a + k < it.cp1 }
            val ch = if (ins[k] == '\t') '\t' else ins[k]
            val o = (a + k) - pc.cp0
            if (pc.compressed) {
                val b = if (ch.code < 0x80) {
                    ch.code
                } else if (ch.code in 0xA0..0xFF) {
                    ch.code
                } else if (CP1252_HI.indexOf(ch) >= 0) 0x80 + CP1252_HI.indexOf(ch) else -1
                wd[pc.fc + o] = b.toByte()
            } else {
                wd[pc.fc + o * 2] = ch.code.toByte()
                wd[pc.fc + o * 2 + 1] = (ch.code shr 8).toByte()
            }
        }
    }

    /** 인플레이스 가능 = 삽입문자가 모두 기존 조각 안에 있고 그 조각의 인코딩으로 쓸 수 있음(압축 조각의 U+0100+ 등은 불가). */
    private fun canInPlace(a: Int, ins: String): Boolean {
        for (k in ins.indices) {
            val pc = pieces.firstOrNull { a + k >= it.cp0 && a + k < it.cp1 } ?: return false
            val ch = ins[k]
            if (pc.compressed && ch.code >= 0x80 && !(ch.code in 0xA0..0xFF) && CP1252_HI.indexOf(ch) < 0) return false
        }
        return true
    }

    private fun fibFc(f: Int) = le32(wd, fcStart + f * 8)
    private fun fibLcb(f: Int) = le32(wd, fcStart + f * 8 + 4)
    // PlcBteChpx(aFC[], aPnBteChpx[]) 캐시
    private var bte: MutableList<Pair<Int, Int>>? = null
    /**
     * FC that closes the last PlcBteChpx range.
     */
    private var bteEnd = 0
    private fun loadBte() {
        // Loaded once; later calls keep the list that `replaceRange` has extended.
        if (bte != null) return
        val fc = fibFc(12); val lcb = fibLcb(12)
        need(fc >= 0 && lcb >= 4 && fc.toLong() + lcb <= tbl.size)
        val n = (lcb - 4) / 8
        val r = ArrayList<Pair<Int, Int>>()
        // Each entry pairs a range's first FC with the low 22 bits of its page number.
        for (i in 0 until n) r.add(le32(tbl, fc + i * 4) to (le32(tbl, fc + (n + 1) * 4 + i * 4) and 0x3FFFFF))
        bte = r; bteEnd = le32(tbl, fc + n * 4)
    }
    private fun chpxPlc(): ByteArray {
        // bte is set by then, since any growing edit ran `grpprlAt`, which loads it.
        val l = bte!!; val o = ByteArrayOutputStream()
        for (p in l) o.write(le32b(p.first)); o.write(le32b(bteEnd))
        for (p in l) o.write(le32b(p.second))
        return o.toByteArray()
    }
    /** CP의 기존 CHPX grpprl(복사용). */
    private fun grpprlAt(cp: Int, out: ByteArrayOutputStream): ByteArray {
        loadBte()
        val pc = pieces.firstOrNull { cp >= it.cp0 && cp < it.cp1 } ?: return ByteArray(0)
        val fc = pc.fc + (cp - pc.cp0) * pc.bpc
        val l = bte!!; var i = -1
        for (k in l.indices.reversed()) if (l[k].first <= fc) { i = k; break }
        if (i < 0) return ByteArray(0)
        val all = out.toByteArray()
        need(l[i].second.toLong() * 512 + 512 <= all.size)
        val bx = all.copyOfRange(l[i].second * 512, l[i].second * 512 + 512)
        val crun = bx[511].toInt() and 0xFF; var j = -1
        // The FC array and rgb must end before the count byte at 511.
        need(4 * (crun + 1) + crun <= 511)
        for (k in 0 until crun) if (le32(bx, k * 4) <= fc && fc < le32(bx, (k + 1) * 4)) { j = k; break }
        if (j < 0) return ByteArray(0)
        val boff = bx[4 * (crun + 1) + j].toInt() and 0xFF
        if (boff == 0) return ByteArray(0)
        val cb = bx[boff * 2].toInt() and 0xFF
        need(boff * 2 + 1 + cb <= bx.size)
        return bx.copyOfRange(boff * 2 + 1, boff * 2 + 1 + cb)
    }

    /** CP [a,b)를 [ins]로 교체(길이 가변). 새 텍스트는 UTF-16으로 스트림 끝에 붙이고,
     *  같은 위치의 CHPX grpprl을 복사한 FKP 페이지를 만든 뒤 조각표와 FIB PLC의 CP를 이동한다. */
    private fun replaceRange(a: Int, b: Int, ins: String, out: ByteArrayOutputStream) {
        // Replacing [10, 13) with 5 characters gives shift 2.
        val shift = ins.length - (b - a)
        val grp = grpprlAt(if (b > a) a else maxOf(0, a - 1), out)  // 삽입만이면 바로 앞 글자의 서식을 따른다
        var newFc = -1
        if (ins.isNotEmpty()) {
            if (out.size() % 2 != 0) out.write(0)  // FC 짝수 정렬
            newFc = out.size()
            for (ch in ins) { out.write(ch.code and 0xFF); out.write(ch.code shr 8) }
            val end = out.size()
            while (out.size() % 512 != 0) out.write(0)  // FKP 페이지는 512 경계에 둔다
            val pn = out.size() / 512
            val bx = ByteArray(512)
            // Page with a single run [newFc, end).
            put32(bx, 0, newFc); put32(bx, 4, end)
            if (grp.isNotEmpty()) {  // grpprl을 페이지 끝쪽에 두고 rgb에 워드 오프셋 기록
                // For a 6-byte grpprl: 511 - 7 = 504, already even, so cb sits at 504 and rgb
                // holds word offset 252.
                val boff = (511 - (1 + grp.size)) and 1.inv()  // 짝수 오프셋
                bx[boff] = grp.size.toByte(); System.arraycopy(grp, 0, bx, boff + 1, grp.size)
                bx[8] = (boff / 2).toByte()
            }
            bx[511] = 1  // crun=1
            out.write(bx)
            loadBte()
            val l = bte!!
            if (newFc > bteEnd) l.add(bteEnd to (l.lastOrNull()?.second ?: pn))  // 사이 구간은 마지막 페이지로 채움
            l.add(newFc to pn); bteEnd = end
        }
        // Pieces before a are kept and pieces at or after b are shifted; an overlapping piece
        // keeps its parts outside [a, b). For [0, 20) at fc 1000 (UTF-16) with [5, 8) replaced by
        // 4 characters, this yields [0, 5) at 1000, [9, 21) at 1016 and new [5, 9).
        val np = ArrayList<Piece>()
        for (pc in pieces) {
            when {
                pc.cp1 <= a -> np.add(pc)
                pc.cp0 >= b -> np.add(Piece(pc.cp0 + shift, pc.cp1 + shift, pc.fc, pc.compressed, pc.prm))
                else -> {
                    if (pc.cp0 < a) np.add(Piece(pc.cp0, a, pc.fc, pc.compressed, pc.prm))
                    if (pc.cp1 > b) np.add(Piece(b + shift, pc.cp1 + shift, pc.fc + (b - pc.cp0) * pc.bpc, pc.compressed, pc.prm))
                }
            }
        }
        if (ins.isNotEmpty()) {
            // The new piece copies prm from the old piece covering a, or 0 if none.
            val prm = pieces.firstOrNull { a >= it.cp0 && a < it.cp1 }?.prm ?: 0
            np.add(Piece(a, a + ins.length, newFc, false, prm))  // 항상 비압축(UTF-16)
        }
        pieces.clear(); pieces.addAll(np.filter { it.cp1 > it.cp0 }.sortedBy { it.cp0 })
        // CP 배열을 가진 FIB PLC 항목(인덱스 to 항목당 데이터 크기): 편집 이후의 CP를 이동
        val kinds = listOf(2 to 2, 4 to 30, 6 to 12, 16 to 2, 22 to 4, 23 to 0, 40 to 26, 42 to 4, 43 to 0, 46 to 2)
        for ((fidx, cb) in kinds) {
            if (fidx >= le16(wd, fcStart - 2)) continue
            val fc = fibFc(fidx); val lcb = fibLcb(fidx)
            if (lcb < 4 || (lcb - 4) % (4 + cb) != 0) continue
            if (fc < 0 || fc.toLong() + lcb > tbl.size) continue
            val n = (lcb - 4) / (4 + cb)
            // CPs inside (a, b) collapse to a; those at or past b move by shift. The loop includes
            // the closing CP at index n.
            for (i in 0..n) { val o = fc + i * 4; val cp = le32(tbl, o); if (cp > a) put32(tbl, o, if (cp >= b) cp + shift else a) }
        }
        put32(wd, lwStart + 12, le32(wd, lwStart + 12) + shift)  // ccpText 갱신
    }

    private fun le32b(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v ushr 24).toByte())
    private fun put16(b: ByteArray, i: Int, v: Int) { b[i] = v.toByte(); b[i + 1] = (v shr 8).toByte() }
    private fun put32(b: ByteArray, i: Int, v: Int) { put16(b, i, v and 0xFFFF); put16(b, i + 2, v ushr 16) }

    companion object {
        /**
         * Refuses files whose first word is not the expected signature or whose 0x0100 flag is
         * set. The 0x0200 flag selects the table stream. wd is copied so edits never touch the
         * array returned by cfb.
         */
        fun open(src: ByteArray): DocTextEditor {
            val cfb = CfbFile.read(src)
            val wd = cfb.read("WordDocument") ?: throw EditException("워드 문서 본문이 없습니다.")
            if (le16(wd, 0) != 0xA5EC) throw EditException("워드 97-2003 문서가 아닙니다.")
            val flags = le16(wd, 10)
            if (flags and 0x0100 != 0) throw EditException("암호가 걸린 워드 문서는 편집할 수 없습니다.")
            return DocTextEditor(cfb, wd.copyOf()).also { it.load(flags and 0x0200 != 0) }
        }

        private fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        private fun le32(b: ByteArray, i: Int) = le16(b, i) or (le16(b, i + 2) shl 16)
    }
}
