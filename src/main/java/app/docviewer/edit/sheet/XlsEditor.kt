package app.docviewer.edit.sheet

import app.docviewer.edit.CellInput
import app.docviewer.edit.EditException
import app.docviewer.edit.cfb.CfbFile

/**
 * 구형 XLS(BIFF8) 셀 값 편집.
 *
 * 워크북 스트림을 레코드 단위로 훑어, 고칠 칸이 들어 있는 셀 레코드는 원래 XF를
 * 유지한 새 셀 레코드로 바꾸고(스타일 유지), 레코드가 없는 칸은 행·DBCELL 블록
 * 안에 새로 넣는다. 그 뒤 BOUNDSHEET 위치, INDEX·DBCELL 오프셋, ROW·DIMENSION
 * 범위를 맞춘다. 수식(FORMULA 0x0006) 칸은 새 값으로 바뀐다.
 *
 * 안전하게 고칠 수 없는 경우(배열 수식의 기준 칸, 여러 줄·여러 열에 걸친 공유
 * 수식의 기준 칸 등)에는 EditException을 던진다.
 */
object XlsEditor {

    /** 셀 레코드 유형(수식 뒤에 붙는 STRING 0x0207 포함). */
    private val CELL_TYPES = setOf(
        0x0203, 0x00FD, 0x0204, 0x027E, 0x0205, 0x0201, 0x0006, 0x00BD, 0x00BE, 0x0207,
    )

    fun apply(src: ByteArray, edits: Map<Int, Map<Pair<Int, Int>, String>>): ByteArray {
        val cfb = CfbFile.read(src)
        val streamName = listOf("Workbook", "Book").firstOrNull { cfb.find(it)?.isStream == true }
            ?: throw EditException("엑셀 통합 문서 스트림이 없습니다.")
        val data = cfb.read(streamName)!!

        val recs = records(data, 0, data.size)
        if (recs.any { it.type == 0x002F }) {
            throw EditException("암호가 걸린 엑셀 파일은 편집할 수 없습니다.")
        }

        // 시트 목록: 문서 순서 = BOUNDSHEET 레코드 순서. 시트 종류 바이트(dt)가
        // 0인 것만 워크시트다.
        val sheets = recs.filter { it.type == 0x0085 }.map {
            // The BOUNDSHEET body has the BOF offset as u32 at 0, a visibility byte at 4 and the
            // sheet type at 5.
            Triple(it, le32(data, it.pos + 4), data[it.pos + 4 + 5].toInt() and 0xFF)
        }
        val workSheets = sheets.filter { it.third == 0 }

        val changes = ArrayList<Change>()
        val sst = Sst.read(data, recs)
        val sstBefore = sst?.strings?.size ?: 0

        for ((si, cells) in edits) {
            if (cells.isEmpty()) continue
            val sheet = workSheets.getOrNull(si)
                ?: throw EditException("${si + 1}번째 시트를 찾을 수 없습니다.")
            changes.addAll(sheetChanges(data, sheet.second, cells, sst))
        }
        // Strings are appended only after every sheet is processed, because cellRecord adds to the
        // SST while the sheets are scanned.
        if (sst != null && sst.strings.size != sstBefore) {
            changes.addAll(sst.appendChanges(data, sstBefore))
        }
        // With nothing to change, the input bytes are returned untouched.
        if (changes.isEmpty()) return src

        // ── 변경 구간 이어 붙이기 ──
        // A zero-length insertion sorts before a replacement that starts at the same position.
        changes.sortWith(compareBy({ it.start }, { it.end != it.start }))
        // The sort is stable, so insertions at the same position keep the order they were added
        // in. Only true overlaps are rejected; two zero-length insertions at one spot pass.
        // Editing a cell that a moved shared formula also rewrites ends up here.
        for (i in 1 until changes.size) {
            if (changes[i].start < changes[i - 1].end) {
                throw EditException("같은 칸 묶음을 두 번 고칠 수 없습니다. 한 번에 하나씩 저장해 주세요.")
            }
        }
        val out = java.io.ByteArrayOutputStream(data.size + 4096)
        var p = 0
        for (c in changes) {
            out.write(data, p, c.start - p)
            out.write(c.bytes)
            p = c.end
        }
        out.write(data, p, data.size - p)
        val ns = out.toByteArray()

        // ── 절대 오프셋 재계산 ──
        for ((r, off, _) in sheets) putI32(ns, newPos(changes, r.pos) + 4, newPos(changes, off))
        // This runs on the spliced stream, because INDEX and DBCELL hold positions in the final
        // layout.
        for ((_, off, dt) in sheets) if (dt == 0) fixIndex(ns, newPos(changes, off))

        cfb.write(streamName, ns)
        return cfb.toBytes()
    }

    private class Rec(val pos: Int, val type: Int, val len: Int) {
        val end get() = pos + 4 + len
    }

    private fun records(s: ByteArray, from: Int, to: Int): List<Rec> {
        val out = ArrayList<Rec>()
        var p = from
        while (p + 4 <= to) {
            val t = le16(s, p)
            val l = le16(s, p + 2)
            // A trailing record longer than the array stops the scan, so it is never returned.
            if (p + 4 + l > s.size) break
            out.add(Rec(p, t, l)); p += 4 + l
        }
        return out
    }

    /** 시트 BOF부터 그 시트의 EOF까지, 깊이 1의 레코드만 모은다.
     *  중첩 BOF(0x0809) 안의 레코드와 EOF(0x000A)는 건너뛴다. */
    private fun sheetRecords(s: ByteArray, bof: Int): List<Rec> {
        val out = ArrayList<Rec>()
        var depth = 0
        var p = bof
        while (p + 4 <= s.size) {
            val t = le16(s, p)
            val l = le16(s, p + 2)
            if (p + 4 + l > s.size) break
            if (t == 0x0809) depth++
            if (depth == 1) out.add(Rec(p, t, l))
            // The sheet's own EOF is still collected because the depth test runs first. A nested
            // EOF only closes its nested BOF.
            if (t == 0x000A && --depth == 0) break
            p += 4 + l
        }
        return out
    }

    /** 하나의 변경: data[start..end) 를 bytes 로 대체. */
    private class Change(val start: Int, val end: Int, val bytes: ByteArray)

    private fun sheetChanges(
        s: ByteArray, bof: Int, cells: Map<Pair<Int, Int>, String>, sst: Sst?,
    ): List<Change> {
        val recs = sheetRecords(s, bof)
        val changes = ArrayList<Change>()

        // 행 번호별 ROW 레코드.
        val rowRecs = recs.filter { it.type == 0x0208 }.associateBy { le16(s, it.pos + 4) }
        data class CellRec(val rec: Rec, val row: Int, val c1: Int, val c2: Int)
        val cellRecs = recs.filter { it.type in CELL_TYPES && it.type != 0x0207 }.map { r ->
            val row = le16(s, r.pos + 4)
            val c1 = le16(s, r.pos + 6)
            val c2 = when (r.type) {
                // The MULRK body is row, first col, 6 bytes per cell and a 2-byte last col. For
                // example, len 24 gives (24-6)/6 = 3 cells, c1..c1+2.
                0x00BD -> c1 + (r.len - 6) / 6 - 1
                // MULBLANK stores 2 bytes per cell. For example, len 12 gives 3 cells.
                0x00BE -> c1 + (r.len - 6) / 2 - 1
                else -> c1
            }
            CellRec(r, row, c1, c2)
        }
        val byRow = cellRecs.groupBy { it.row }

        // 칸별 매칭: 기존 셀 레코드(MULRK·MULBLANK 안의 칸 포함)에 들어가는 것은 그 레코드를 고친다.
        val perRec = LinkedHashMap<CellRec, HashMap<Int, CellInput.Value>>()
        val inserts = HashMap<Int, HashMap<Int, CellInput.Value>>()
        for ((rc, v) in cells) {
            val (r, c) = rc
            if (c > 255 || r > 65535) throw EditException("XLS 형식은 256열·65536행까지만 쓸 수 있습니다.")
            val input = CellInput.parse(v)
            // A LABEL holds at most 255 characters, so longer text must go through the SST.
            if (input is CellInput.Text && input.v.length > 255 && sst == null) {
                throw EditException("이 XLS 파일에는 문자열표가 없어 255자 넘는 글을 넣을 수 없습니다.")
            }
            if (input is CellInput.Text && input.v.length > 32767) {
                throw EditException("한 칸에는 32,767자까지 넣을 수 있습니다.")
            }
            val hit = byRow[r]?.firstOrNull { c in it.c1..it.c2 }
            if (hit != null) {
                if (hit.rec.type == 0x0006) {
                    // 배열(ARRAY)·표(TABLE) 수식의 기준 칸은 고칠 수 없다.
                    val next = recs.firstOrNull { it.pos == hit.rec.end }
                    if (next != null && next.type in setOf(0x0221, 0x0236))
                        throw EditException("${colName(c)}${r + 1} 칸은 배열 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.")
                    // 공유 수식(SHRFMLA)의 기준 칸을 바꾸면 참조칸이 수식을 잃으므로
                    // 기준을 그 수식을 쓰는 다른 칸으로 옮긴다.
                    if (next != null && next.type == 0x04BC) {
                        changes.addAll(moveSharedFormula(s, recs, hit.rec, next))
                    }
                }
                perRec.getOrPut(hit) { HashMap() }[c] = input
            } else inserts.getOrPut(r) { HashMap() }[c] = input
        }

        // 기존 셀 레코드를 원래 XF를 유지한 새 셀 레코드로 바꾼다.
        for ((cr, vals) in perRec) {
            val r = cr.rec
            val out = java.io.ByteArrayOutputStream()
            when (r.type) {
                0x00BD -> { // MULRK: 고치지 않는 칸은 RK 레코드로 풀어 쓴다
                    for (c in cr.c1..cr.c2) {
                        // Entry layout is a 2-byte XF followed by a 4-byte RK value, both copied
                        // unchanged into a standalone RK record.
                        val o = r.pos + 4 + 4 + (c - cr.c1) * 6
                        val xf = le16(s, o)
                        out.write(vals[c]?.let { cellRecord(cr.row, c, xf, it, sst) }
                            ?: rec(0x027E, u16(cr.row) + u16(c) + u16(xf) + s.copyOfRange(o + 2, o + 6)))
                    }
                }
                0x00BE -> { // MULBLANK: 고치지 않는 칸은 BLANK 레코드로 풀어 쓴다
                    for (c in cr.c1..cr.c2) {
                        val xf = le16(s, r.pos + 4 + 4 + (c - cr.c1) * 2)
                        out.write(vals[c]?.let { cellRecord(cr.row, c, xf, it, sst) }
                            ?: rec(0x0201, u16(cr.row) + u16(c) + u16(xf)))
                    }
                }
                else -> { // 단일 셀 레코드
                    val xf = le16(s, r.pos + 8)
                    // Single-cell records have c1 == c2, so the only possible key is c1.
                    out.write(cellRecord(cr.row, cr.c1, xf, vals[cr.c1]!!, sst))
                }
            }
            // 수식 레코드를 바꾸면 뒤따르는 STRING·SHRFMLA 레코드까지 함께 대체한다.
            var end = r.end
            if (r.type == 0x0006) {
                while (true) {
                    // Consecutive STRING and SHRFMLA records after the formula are swallowed into
                    // the same replacement, so a master's SHRFMLA disappears here.
                    // moveSharedFormula re-adds it after the new master.
                    val nx = recs.firstOrNull { it.pos == end && (it.type == 0x0207 || it.type == 0x04BC) } ?: break
                    end = nx.end
                }
            }
            changes.add(Change(r.pos, end, out.toByteArray()))
        }

        // 새 셀: 행·DBCELL 블록 안에 삽입하고 ROW/DIMENSION/INDEX를 맞춘다.
        val dbcells = recs.filter { it.type == 0x00D7 }
        val rowList = recs.filter { it.type == 0x0208 }
        var newBlocks = 0
        // A new ROW inside an existing block needs one more offset slot in that block's DBCELL.
        val dbRows = LinkedHashMap<Rec, Int>()
        var dimR1 = Int.MAX_VALUE; var dimR2 = -1; var dimC1 = Int.MAX_VALUE; var dimC2 = -1
        for ((r, vals) in inserts.toSortedMap()) {
            // Clearing a cell that has no record needs no bytes, so empty inputs are dropped.
            val live = vals.filterValues { it != CellInput.Empty }
            if (live.isEmpty()) continue
            dimR1 = minOf(dimR1, r); dimR2 = maxOf(dimR2, r)
            dimC1 = minOf(dimC1, live.keys.min()); dimC2 = maxOf(dimC2, live.keys.max())

            val rr = rowRecs[r]
            // The ROW XF is used only when flag 0x80 is set at body offset 12. Its low 12 bits are
            // at offset 14. Otherwise XF 15.
            val xf = rr?.let { if (le16(s, it.pos + 4 + 12) and 0x80 != 0) le16(s, it.pos + 4 + 14) and 0x0FFF else 15 } ?: 15
            fun cellsBytes(cs: Map<Int, CellInput.Value>): ByteArray {
                val o = java.io.ByteArrayOutputStream()
                for ((c, v) in cs.toSortedMap()) o.write(cellRecord(r, c, xf, v, sst))
                return o.toByteArray()
            }
            val rowCells = byRow[r]?.sortedBy { it.c1 }
            when {
                rowCells == null -> {
                    if (dbcells.isEmpty()) {
                        // DBCELL이 없는 시트: ROW가 없으면 행 순서에 맞는 자리(없으면
                        // DIMENSION 뒤)에 ROW를 넣고, 셀은 행 순서에 맞는 셀 레코드 앞에 넣는다.
                        if (rr == null) {
                            // colMac is one past the last column, as in ROW and DIMENSION
                            // everywhere here.
                            val rowRec = rec(0x0208,
                                u16(r) + u16(live.keys.min()) + u16(live.keys.max() + 1)
                                    + u16(300) + u16(0) + u16(0) + u16(256) + u16(15))
                            val nextRec = rowList.firstOrNull { le16(s, it.pos + 4) > r }
                            val pos = nextRec?.pos ?: rowList.lastOrNull()?.end
                                ?: recs.first { it.type == 0x0200 }.end
                            changes.add(Change(pos, pos, rowRec))
                        }
                        val cellAt = cellRecs.firstOrNull { it.row > r }?.rec?.pos
                            ?: cellRecs.maxByOrNull { it.rec.pos }?.let {
                                // 수식 뒤에 붙은 STRING·SHRFMLA·ARRAY 레코드는 건너뛴다.
                                var p = it.rec.end
                                while (true) {
                                    val n = recs.firstOrNull { x -> x.pos == p } ?: break
                                    if (n.type == 0x0207 || n.type == 0x04BC || n.type == 0x0221) p = n.end else break
                                }
                                p
                            }
                            ?: (recs.firstOrNull { it.type == 0x023E } ?: recs.last()).pos
                        changes.add(Change(cellAt, cellAt, cellsBytes(live)))
                    } else if (rr != null) {
                        // ROW는 있으나 셀이 없는 행: ROW 뒤 첫 DBCELL 블록 안에서
                        // 더 뒤 행의 셀 앞(없으면 DBCELL 앞)에 넣는다.
                        val db = dbcells.firstOrNull { it.pos > rr.pos }
                            ?: throw EditException("${r + 1}행 자리를 찾지 못했습니다.")
                        val blockCells = cellRecs.filter { it.rec.pos > rr.pos && it.rec.pos < db.pos }
                        val at = blockCells.firstOrNull { it.row > r }?.rec?.pos ?: db.pos
                        changes.add(Change(at, at, cellsBytes(live)))
                    } else {
                        // ROW도 셀도 없는 행: 앞뒤 행이 같은 DBCELL 블록에 있으면 그 블록
                        // 안에 ROW와 셀을 넣고, 아니면 ROW·셀·DBCELL로 된 새 블록을 만든다.
                        val rowRec = rec(0x0208,
                            u16(r) + u16(live.keys.min()) + u16(live.keys.max() + 1)
                                + u16(300) + u16(0) + u16(0) + u16(256) + u16(15))
                        val prevRow = rowList.lastOrNull { le16(s, it.pos + 4) < r }
                        val nextRow = rowList.firstOrNull { le16(s, it.pos + 4) > r }
                        // The DBCELL closing a row's block is the first DBCELL after that ROW.
                        val dbOfPrev = prevRow?.let { pr -> dbcells.firstOrNull { it.pos > pr.pos } }
                        val dbOfNext = nextRow?.let { nr -> dbcells.firstOrNull { it.pos > nr.pos } }
                        val between = nextRow != null && prevRow != null &&
                            dbOfPrev != null && dbOfPrev == dbOfNext
                        if (between) {
                            changes.add(Change(nextRow.pos, nextRow.pos, rowRec))
                            val db = dbcells.first { it.pos > nextRow.pos }
                            dbRows[db] = (dbRows[db] ?: 0) + 1
                            val blockCells = cellRecs.filter { it.rec.pos > nextRow.pos && it.rec.pos < db.pos }
                            val at = blockCells.firstOrNull { it.row > r }?.rec?.pos ?: db.pos
                            changes.add(Change(at, at, cellsBytes(live)))
                        } else {
                            // The new DBCELL body has a zero back-offset and one zero cell offset;
                            // fixIndex fills both. newBlocks counts the INDEX slots still needed.
                            val block = rowRec + cellsBytes(live) + rec(0x00D7, ByteArray(6))
                            val at = nextRow?.pos
                                ?: if (dbcells.isEmpty())
                                       (recs.firstOrNull { it.type == 0x023E } ?: recs.first { it.type == 0x000A }).pos
                                   else dbcells.last().end
                            changes.add(Change(at, at, block))
                            newBlocks++
                        }
                    }
                }
                else -> {
                    // 셀이 있는 행: 열 순서에 맞는 셀 레코드 앞, 또는 행의 마지막 셀 뒤에 넣는다.
                    for ((c, v) in live.toSortedMap()) {
                        val after = rowCells.firstOrNull { it.c1 > c }
                        val at = after?.rec?.pos ?: run {
                            // 수식 뒤에 붙은 STRING·SHRFMLA·ARRAY 레코드는 건너뛴다.
                            var p = rowCells.last().rec.end
                            while (true) {
                                val n = recs.firstOrNull { x -> x.pos == p } ?: break
                                if (n.type == 0x0207 || n.type == 0x04BC || n.type == 0x0221) p = n.end else break
                            }
                            p
                        }
                        changes.add(Change(at, at, cellRecord(r, c, xf, v, sst)))
                    }
                }
            }

            // ROW MIC/MAC 확장.
            if (rr != null) {
                val mic = le16(s, rr.pos + 6); val mac = le16(s, rr.pos + 8)
                val nmic = minOf(mic, live.keys.min()); val nmac = maxOf(mac, live.keys.max() + 1)
                if (nmic != mic || nmac != mac) {
                    val b = s.copyOfRange(rr.pos, rr.end)
                    putU16(b, 6, nmic); putU16(b, 8, nmac)
                    changes.add(Change(rr.pos, rr.end, b))
                }
            }
        }

        // DIMENSION 확장.
        val d = recs.firstOrNull { it.type == 0x0200 }
        if (d != null && dimR2 >= 0) {
            val b = s.copyOfRange(d.pos, d.end)
            // DIMENSION ends are exclusive, and the range only grows: rwMic at body 0, rwMac at
            // body 4, colMic at body 8, colMac at body 10.
            putI32(b, 4, minOf(le32(b, 4), dimR1))
            putI32(b, 8, maxOf(le32(b, 8), dimR2 + 1))
            putU16(b, 12, minOf(le16(b, 12), dimC1))
            putU16(b, 14, maxOf(le16(b, 14), dimC2 + 1))
            changes.add(Change(d.pos, d.end, b))
        }
        // Each grown DBCELL gets a zero u16 slot per new row; fixIndex fills them.
        for ((db, n) in dbRows) changes.add(Change(db.pos, db.end, rec(0x00D7, s.copyOfRange(db.pos + 4, db.end) + ByteArray(2 * n))))
        // 새 블록 수만큼 INDEX의 DBCELL 오프셋 칸을 늘린다(값은 fixIndex에서 채운다).
        if (newBlocks > 0) {
            val idx = recs.firstOrNull { it.type == 0x020B }
            if (idx != null) {
                // Each block adds one zero u32 slot after the 16 fixed INDEX bytes.
                val body = s.copyOfRange(idx.pos + 4, idx.end) + ByteArray(4 * newBlocks)
                changes.add(Change(idx.pos, idx.end, rec(0x020B, body)))
            }
        }
        return changes
    }

    /** 공유 수식의 기준을 그 수식을 쓰는 첫 칸으로 옮기고, 모든 참조칸이 새 기준을
     *  가리키게 한다. */
    private fun moveSharedFormula(s: ByteArray, recs: List<Rec>, master: Rec, shr: Rec): List<Change> {
        val mr = le16(s, master.pos + 4); val mc = le16(s, master.pos + 6)
        val r1 = le16(s, shr.pos + 4); val r2 = le16(s, shr.pos + 6)
        val c1 = s[shr.pos + 8].toInt() and 0xFF; val c2 = s[shr.pos + 9].toInt() and 0xFF

        fun usesMaster(f: Rec): Boolean {
            if (f.type != 0x0006 || f === master) return false
            // 수식 본문 첫 토큰이 PtgExp(0x01)이면 뒤의 두 u16이 기준 칸의 행·열이다.
            val p = f.pos + 4 + 22
            return s[p].toInt() == 0x01 && le16(s, p + 1) == mr && le16(s, p + 3) == mc
        }

        val users = recs.filter(::usesMaster)
        // With no users, the master's SHRFMLA is just dropped along with the master's FORMULA.
        if (users.isEmpty()) return emptyList()
        // Only single-row or single-column ranges are moved. For example, rows 2..9 of one column
        // with the master on row 2 and the first user on row 3 become rows 3..9.
        if (r1 != r2 && c1 != c2) {
            throw EditException("${colName(mc)}${mr + 1} 칸은 여러 줄·여러 열에 걸친 공유 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.")
        }
        val nm = users.first()
        val nr = le16(s, nm.pos + 4); val nc = le16(s, nm.pos + 6)
        val out = ArrayList<Change>()
        for (u in users) {
            val b = s.copyOfRange(u.pos, u.end)
            val off = 4 + 22
            putU16(b, off + 1, nr); putU16(b, off + 3, nc)
            out.add(Change(u.pos, u.end, b))
        }
        val ns = s.copyOfRange(shr.pos, shr.end)
        putU16(ns, 4, nr); putU16(ns, 6, r2); ns[8] = nc.toByte(); ns[9] = c2.toByte()

        // 새 기준 칸의 FORMULA 바로 뒤에 SHRFMLA를 붙인다.
        out[0] = Change(nm.pos, nm.end, out[0].bytes + ns)
        return out
    }

    private fun cellRecord(r: Int, c: Int, xf: Int, v: CellInput.Value, sst: Sst?): ByteArray {
        return when (v) {
            CellInput.Empty -> rec(0x0201, u16(r) + u16(c) + u16(xf))
            is CellInput.Num -> rec(0x0203, u16(r) + u16(c) + u16(xf) + le64(v.v.toBits()))
            is CellInput.Text -> {
                if (v.v.length <= 255) {
                    // length counts UTF-16 units, matching both the cch field and the UTF-16LE
                    // body size.
                    val latin = v.v.all { it.code < 0x100 }
                    val body = if (latin) v.v.toByteArray(Charsets.ISO_8859_1)
                               else v.v.toByteArray(Charsets.UTF_16LE)
                    rec(0x0204, u16(r) + u16(c) + u16(xf) + u16(v.v.length)
                        + byteArrayOf(if (latin) 0 else 1) + body)
                } else {
                    // Non-null here because text over 255 characters with no SST is rejected
                    // before any record is built.
                    val idx = sst!!.add(v.v)
                    rec(0x00FD, u16(r) + u16(c) + u16(xf) + byteArrayOf(
                        idx.toByte(), (idx shr 8).toByte(), (idx shr 16).toByte(), (idx ushr 24).toByte()))
                }
            }
        }
    }

    /** 시트의 INDEX와 DBCELL 오프셋을 현재 레코드 위치에 맞게 다시 쓴다.
     *  각 DBCELL 앞의 ROW들을 한 블록으로 보고, DBCELL에는 첫 ROW까지의 거리와
     *  행마다 첫 셀 레코드 사이의 간격을 쓴다. */
    private fun fixIndex(s: ByteArray, bof: Int) {
        val recs = sheetRecords(s, bof)
        val dbcells = recs.filter { it.type == 0x00D7 }
        recs.firstOrNull { it.type == 0x020B }?.let { idx ->
            val n = (idx.len - 16) / 4
            for (k in 0 until minOf(n, dbcells.size)) putI32(s, idx.pos + 4 + 16 + k * 4, dbcells[k].pos)
            // rwMic·rwMac 갱신.
            val rows = recs.filter { it.type == 0x0208 }.map { le16(s, it.pos + 4) }
            if (rows.isNotEmpty()) {
                putI32(s, idx.pos + 4 + 4, rows.min())
                // rwMac is exclusive, so it is the last row plus one.
                putI32(s, idx.pos + 4 + 8, rows.max() + 1)
            }
            // DEFCOLWIDTH 위치 칸이 채워져 있으면 새 위치로 갱신한다.
            recs.firstOrNull { it.type == 0x0055 }?.let {
                if (le32(s, idx.pos + 4 + 12) != 0) putI32(s, idx.pos + 4 + 12, it.pos)
            }
        }
        var prevEnd = -1
        for (db in dbcells) {
            val blockRows = recs.filter { it.type == 0x0208 && it.pos > prevEnd && it.pos < db.pos }
            prevEnd = db.pos
            if (blockRows.isEmpty()) continue // 행이 없는 블록은 그대로 둔다.
            // The first DBCELL field is the distance from this DBCELL back to the block's first
            // ROW.
            putI32(s, db.pos + 4, db.pos - blockRows.first().pos)
            val lastRowPos = blockRows.last().pos
            // 블록 안 마지막 ROW 뒤의 셀 레코드(STRING 제외)
            val cellsArea = recs.filter {
                it.pos > lastRowPos && it.pos < db.pos && it.type in CELL_TYPES && it.type != 0x0207
            }
            // The first offset is measured from the second ROW start, or from the first ROW end if
            // the block has one row. For example, with ROWs at 100 and 120 and row 0's first cell
            // at 200, it is 80. A row with no cells writes 0 and keeps prev.
            var prev = if (blockRows.size > 1) blockRows[1].pos else blockRows[0].end
            val nOff = (db.len - 4) / 2
            blockRows.forEachIndexed { k, rr ->
                if (k >= nOff) return@forEachIndexed
                val rowNo = le16(s, rr.pos + 4)
                val first = cellsArea.firstOrNull { le16(s, it.pos + 4) == rowNo }?.pos ?: prev
                putU16(s, db.pos + 4 + 4 + k * 2, (first - prev).coerceIn(0, 0xFFFF))
                prev = first
            }
        }
    }

    private fun newPos(changes: ArrayList<Change>, old: Int): Int {
        var d = 0
        for (c in changes) {
            // Only replacements ending at or before old shift it. An insertion exactly at old is
            // not counted, so old maps to the start of the inserted bytes. For example, with
            // Change(10,10,5 bytes), old 10 stays 10 and old 11 becomes 16. With Change(4,10,8
            // bytes), old 10 becomes 12.
            if (c.end <= old && !(c.start == c.end && c.start == old)) d += c.bytes.size - (c.end - c.start)
        }
        return old + d
    }

    private fun rec(type: Int, body: ByteArray): ByteArray {
        val bo = java.io.ByteArrayOutputStream(4 + body.size)
        bo.write(u16(type)); bo.write(u16(body.size)); bo.write(body)
        return bo.toByteArray()
    }

    private fun u16(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8).toByte())
    private fun le64(v: Long) = ByteArray(8) { (v ushr (it * 8)).toByte() }
    /**
     * Infix calls bind left to right, so this is (b and 0xFF) shl 8.
     */
    private fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or (b[i + 1].toInt() and 0xFF shl 8)
    private fun le32(b: ByteArray, i: Int) = le16(b, i) or (le16(b, i + 2) shl 16)
    private fun putU16(b: ByteArray, i: Int, v: Int) { b[i] = v.toByte(); b[i + 1] = (v shr 8).toByte() }
    private fun putI32(b: ByteArray, i: Int, v: Int) { putU16(b, i, v and 0xFFFF); putU16(b, i + 2, v ushr 16) }

    private fun colName(c: Int): String {
        val sb = StringBuilder()
        var n = c + 1
        // Bijective base 26: 0 gives A, 25 gives Z, 26 gives AA.
        while (n > 0) { sb.insert(0, 'A' + (n - 1) % 26); n = (n - 1) / 26 }
        return sb.toString()
    }

    /** 공유 문자열표(SST): 읽기와 새 문자열 덧붙이기. */
    private class Sst(
        val start: Int,     // data[] 안 절대 위치(레코드 헤더부터)
        val end: Int,
        val total: Int,
        val strings: MutableList<Triple<String, ByteArray?, ByteArray?>>, // 문자열, rgRun, ext
        val parts: List<Rec> = emptyList(),
        val extsst: Rec? = null,
    ) {
        private var added = 0
        fun add(v: String): Int { strings.add(Triple(v, null, null)); added++; return strings.size - 1 }

        /** before 이후에 추가된 문자열을 마지막 SST/CONTINUE 조각 뒤에 붙이고
         *  (8,224바이트를 넘으면 새 CONTINUE 조각을 연다), SST 개수와 EXTSST를
         *  갱신하는 변경을 만든다. */
        fun appendChanges(s: ByteArray, before: Int): List<Change> {
            val MAX = 8224
            val tail = java.io.ByteArrayOutputStream()
            val last = parts.last()
            var cur = tail
            // Writing starts in tail with curLen = last.len, so new strings continue the last
            // existing part until it reaches MAX.
            var curLen = last.len
            val newRecs = ArrayList<java.io.ByteArrayOutputStream>()

            val starts = ArrayList<Pair<Int, Int>>() // (스트림 절대 위치, 현재 레코드 헤더로부터의 거리)
            var streamPos = last.end  // 마지막 원본 조각 다음(이어 쓰는 위치)
            var recStart = last.pos   // 현재 쓰는 레코드 헤더 위치
            fun newRec() {
                val b = java.io.ByteArrayOutputStream()
                newRecs.add(b)
                cur = b
                curLen = 0; recStart = streamPos; streamPos += 4
            }
            fun w(v: Int) { cur.write(v); curLen++; streamPos++ }
            for (i in before until strings.size) {
                val (str, _, _) = strings[i]
                val high = str.any { it.code > 0xFF }
                // 문자열 머리(글자 수 2바이트·옵션 1바이트)와 첫 글자가 한 조각에 들어가게 한다.
                if (curLen + 3 + (if (high) 2 else 1) > MAX) newRec()
                // For the first strings, recStart is the last original part's header, so the
                // offset includes its 4 header bytes and the bytes already in it.
                starts.add(streamPos to (streamPos - recStart))  // 시작 = 글자 수 u16 첫 바이트
                w(str.length and 0xff); w(str.length shr 8); w(if (high) 1 else 0)
                for (ch in str) {
                    // 조각이 바뀌면 새 조각 첫 바이트에 옵션 바이트를 다시 쓴다.
                    if (curLen + (if (high) 2 else 1) > MAX) { newRec(); w(if (high) 1 else 0) }
                    if (high) { w(ch.code and 0xff); w(ch.code shr 8) }
                    else w(ch.code)
                }
            }

            val out = ArrayList<Change>()
            val lastBody = s.copyOfRange(last.pos + 4, last.end) + tail.toByteArray()
            val stream = java.io.ByteArrayOutputStream()
            fun rawRec(type: Int, body: ByteArray) {
                stream.write(byteArrayOf(type.toByte(), (type shr 8).toByte(), body.size.toByte(), (body.size shr 8).toByte()))
                stream.write(body)
            }
            rawRec(last.type, lastBody)
            newRecs.forEach { rawRec(0x003C, it.toByteArray()) }
            val grown = stream.toByteArray()
            fun put32(b: ByteArray, i: Int, v: Int) {
                b[i] = v.toByte(); b[i + 1] = (v shr 8).toByte()
                b[i + 2] = (v shr 16).toByte(); b[i + 3] = (v ushr 24).toByte()
            }
            fun putCounts(b: ByteArray, off: Int) {
                // cstTotal grows by the number of added strings, and the unique count becomes the
                // full list size.
                put32(b, off, total + (strings.size - before))
                put32(b, off + 4, strings.size)
            }
            // The counts sit in the SST body's first 8 bytes. If the SST was the only part, they
            // are patched inside grown. Otherwise only the first 12 bytes of the SST are replaced.
            if (last === parts[0]) {
                putCounts(grown, 4); out.add(Change(last.pos, last.end, grown))
            } else {
                val first = s.copyOfRange(parts[0].pos, parts[0].pos + 12)
                putCounts(first, 4)
                out.add(Change(parts[0].pos, parts[0].pos + 12, first))
                out.add(Change(last.pos, last.end, grown))
            }

            // EXTSST: 새 문자열 중 dsst 간격에 놓인 것마다 색인 항목을 덧붙인다.
            extsst?.let { e ->
                val dsst = (s[e.pos + 4].toInt() and 0xFF) or (s[e.pos + 5].toInt() and 0xFF shl 8)
                if (dsst > 0) {
                    val add = java.io.ByteArrayOutputStream()
                    // i is the global string index, so entries are added only where i is a
                    // multiple of dsst. Each entry is 8 bytes: stream position, offset in record,
                    // 2 zero bytes.
                    for ((k, i) in (before until strings.size).withIndex()) if (i % dsst == 0) {
                        val (ib, off) = starts[k]
                        for (sh in intArrayOf(0, 8, 16, 24)) add.write((ib shr sh) and 0xff)
                        add.write(off and 0xff); add.write((off shr 8) and 0xff); add.write(0); add.write(0)
                    }
                    if (add.size() > 0) {
                        val body = s.copyOfRange(e.pos + 4, e.end) + add.toByteArray()
                        out.add(Change(e.pos, e.end,
                            byteArrayOf(0xFF.toByte(), 0, body.size.toByte(), (body.size shr 8).toByte()) + body))
                    }
                }
            }
            return out
        }

        companion object {
            /** SST와 뒤따르는 CONTINUE 조각을 하나의 바이트 흐름으로 읽는다.
             *  조각이 바뀌면 문자열 본문은 옵션 바이트를 다시 가진다. */
            fun read(s: ByteArray, recs: List<Rec>): Sst? {
                val i0 = recs.indexOfFirst { it.type == 0x00FC }
                if (i0 < 0) return null
                val parts = ArrayList<Rec>().apply { add(recs[i0]) }
                var k = i0 + 1
                while (k < recs.size && recs[k].type == 0x003C) parts.add(recs[k++])
                val endRec = if (k < recs.size && recs[k].type == 0x00FF) recs[k] else parts.last()
                var pi = 0
                var p = parts[0].pos + 4 + 8
                fun left() = parts[pi].end - p
                fun next(): Boolean { if (pi + 1 >= parts.size) return false; pi++; p = parts[pi].pos + 4; return true }
                fun u8(): Int {
                    if (left() <= 0 && !next()) throw EditException("문자열표가 손상되었습니다.")
                    return s[p++].toInt() and 0xFF
                }
                fun u16() = u8() or (u8() shl 8)
                fun u32() = u16() or (u16() shl 16)
                fun bytes(n: Int): ByteArray {
                    val avail = left().toLong() + parts.drop(pi + 1).sumOf { it.len.toLong() }
                    // Rich-run and extension bytes cross part boundaries without an option byte. A
                    // count beyond what remains in all parts is rejected.
                    if (n < 0 || n > avail) throw EditException("문자열표가 손상되었습니다.")
                    return ByteArray(n) { u8().toByte() }
                }
                val total = le32x(s, parts[0].pos + 4)
                val unique = le32x(s, parts[0].pos + 8)
                val sstBytes = parts.sumOf { it.len }
                // Each string needs at least 3 header bytes, so the capacity is capped. An
                // 8224-byte SST reserves at most 2741 entries even if unique claims more.
                val list = ArrayList<Triple<String, ByteArray?, ByteArray?>>(unique.coerceIn(0, sstBytes / 3))
                for (i in 0 until unique) {
                    if (left() <= 0) next()
                    val cch = u16()
                    val f = u8()
                    var high = f and 1 != 0
                    val runs = if (f and 8 != 0) u16() else 0
                    val ext = if (f and 4 != 0) u32() else 0
                    val sb = StringBuilder(cch)
                    repeat(cch) {
                        // A new part inside the characters starts with a fresh option byte, which
                        // can switch between 8-bit and 16-bit characters mid-string.
                        if (left() <= 0) { next(); high = s[p++].toInt() and 1 != 0 }
                        if (high) sb.append((u8() or (u8() shl 8)).toChar()) else sb.append(u8().toChar())
                    }
                    list.add(Triple(sb.toString(), if (runs > 0) bytes(runs * 4) else null, if (ext > 0) bytes(ext) else null))
                }
                return Sst(parts[0].pos, endRec.end, total, list, parts, endRec.takeIf { it.type == 0x00FF })
            }
            private fun le32x(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or (b[i + 1].toInt() and 0xFF shl 8) or (b[i + 2].toInt() and 0xFF shl 16) or (b[i + 3].toInt() and 0xFF shl 24)
        }
    }
}
