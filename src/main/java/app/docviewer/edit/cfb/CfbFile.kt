/*
 * Parses a compound-file byte image into an in-memory tree of Node objects, lets callers replace
 * stream contents by path, and serializes the tree back into a new image. The companion read walks
 * the header, DIFAT, FAT, directory and mini stream, and copies every stream's bytes into
 * Node.data up front. find, read and write work only on that tree. toBytes ignores the original
 * layout and lays everything out fresh, in this order: FAT sectors, DIFAT sectors, directory, mini
 * FAT, mini stream, then large streams, each in contiguous sectors.
 */
package app.docviewer.edit.cfb

import app.docviewer.edit.EditException
import java.io.ByteArrayOutputStream

/**
 * Microsoft Compound File Binary(OLE) 구조를 읽습니다.
 * 안의 스트림을 읽고, 수정한 뒤 새 CFB 바이트로 다시 묶습니다.
 * 스트림 크기가 4096B 미만이면 미니 FAT, 이상이면 일반 FAT을 씁니다.
 */
class CfbFile private constructor(val root: Node) {

    /**
     * One directory entry; for streams, data holds the whole content, and for storages, children
     * lists the entries in the order read's in-order sibling walk produced.
     */
    @Suppress("unused")
    class Node(
        val name: String,
        val type: Int, // 1 스토리지, 2 스트림, 5 루트
        var data: ByteArray = ByteArray(0),
        val clsid: ByteArray = ByteArray(16),
        val state: Int = 0,
        val ctime: Long = 0,
        val mtime: Long = 0,
        val children: MutableList<Node> = mutableListOf(),
    ) {
        val isStream get() = type == 2
        fun isStorage() = type == 1 || type == 5
    }

    /**
     * Empty segments are dropped, so "/a//b" resolves like "a/b" and an empty path returns root;
     * names match ignoring case and the first match wins among duplicates.
     */
    fun find(path: String): Node? {
        var cur = root
        for (p in path.split('/').filter { it.isNotEmpty() }) {
            cur = cur.children.firstOrNull { it.name.equals(p, true) } ?: return null
        }
        return cur
    }

    /**
     * Returns null both for a missing path and for a path naming a storage.
     */
    fun read(path: String): ByteArray? {
        val n = find(path) ?: return null
        return if (n.isStream) n.data else null
    }

    /**
     * Only replaces content of an existing stream and cannot create entries; the new size may
     * differ, since toBytes decides mini versus regular placement again.
     */
    fun write(path: String, data: ByteArray) {
        val n = find(path)
        if (n == null || !n.isStream) {
            throw EditException("문서 안의 '$path' 를 찾을 수 없습니다.")
        }
        n.data = data
    }

    // ---------- 직렬화 ----------
    fun toBytes(): ByteArray {
        val ss = 512
        val ms = 64
        val cutoff = 4096

        // 1) 디렉터리 트리 → 평탄화(루트 0번).
        val all = arrayListOf<Node>()
        // Pre-order numbering gives root id 0; Node is not a data class, so lookups go by instance
        // identity.
        val idOf = HashMap<Node, Int>()
        fun collect(n: Node) { idOf[n] = all.size; all.add(n); for (c in n.children) collect(c) }
        collect(root)

        // 2) 스트림 데이터 배정: 미니/일반. 미니 스트림은 루트 데이터로 합쳐짐.
        val mini = ByteArrayOutputStream()
        val miniFat = ArrayList<Int>()
        // First mini-sector or regular-sector index per entry, END when the entry gets no data.
        val start = IntArray(all.size) { END }
        val bigs = ArrayList<Pair<Int, ByteArray>>()
        for ((i, n) in all.withIndex()) {
            if (!n.isStream || n.data.isEmpty()) continue
            // Example: a 130-byte stream with 5 mini FAT entries already used gets cnt 3, entries
            // 6, 7, END, start 5, and 62 zero bytes of padding.
            if (n.data.size < cutoff) {
                val first = miniFat.size
                val cnt = (n.data.size + ms - 1) / ms
                for (k in 0 until cnt) miniFat.add(if (k == cnt - 1) END else first + k + 1)
                mini.write(n.data)
                val pad = cnt * ms - n.data.size
                if (pad > 0) mini.write(ByteArray(pad))
                start[i] = first
            } else bigs.add(Pair(i, n.data))
        }
        val miniBytes = mini.toByteArray()

        // 3) 일반 FAT 할당. alloc(count)→첫 섹터. FAT/DIFAT 섹터 수는 자기 자신도 포함하므로 값이 고정될 때까지 반복 계산.
        fun secs(len: Int) = (len + ss - 1) / ss
        val dirSecs = secs(all.size * 128)
        val miniFatSecs = secs(miniFat.size * 4)
        val miniStreamSecs = secs(miniBytes.size)
        val bigSecs = bigs.sumOf { secs(it.second.size) }

        // FAT and DIFAT sectors must map themselves too, so this loops until stable: with 200
        // other sectors, 1 FAT sector gives nf (200+1+127)/128 = 2, then 2 gives 2 again and it
        // stops; fatSecs never shrinks, so the loop ends.
        var fatSecs = 1
        var difatSecs = 0
        while (true) {
            // The header lists 109 FAT sector ids and each DIFAT sector lists 127 more.
            val nd = if (fatSecs <= 109) 0 else (fatSecs - 109 + 126) / 127
            val nf = (dirSecs + miniFatSecs + miniStreamSecs + bigSecs + fatSecs + nd + 127) / 128
            if (nf <= fatSecs && nd == difatSecs) break
            fatSecs = maxOf(fatSecs, nf); difatSecs = nd
        }
        val total = dirSecs + miniFatSecs + miniStreamSecs + bigSecs + fatSecs + difatSecs
        // The loop guarantees fatSecs*128 ≥ total, and slots past total stay FREE.
        val fat = IntArray(fatSecs * 128) { FREE }
        var next = 0
        fun alloc(count: Int): Int {
            if (count == 0) return END
            val first = next
            for (k in 0 until count) fat[next + k] = if (k == count - 1) END else next + k + 1
            next += count
            return first
        }
        // FAT sectors take ids from 0, then DIFAT sectors, so every later chain starts after them.
        val fatIds = IntArray(fatSecs) { next.also { next++ } }
        for (id in fatIds) fat[id] = FATSECT
        val difatIds = IntArray(difatSecs) { next.also { next++ } }
        for (id in difatIds) fat[id] = DIFSECT
        val dirStart = alloc(dirSecs)
        val miniFatStart = alloc(miniFatSecs)
        val miniStreamStart = alloc(miniStreamSecs)
        val bigStart = HashMap<Int, Int>()
        for ((i, d) in bigs) { val s = alloc(secs(d.size)); start[i] = s; bigStart[i] = s }
        // The output buffer is sized from total, so allocation must use exactly that many sectors.
        check(next == total)

        // 4) 자식들을 이름 순(길이 우선, 대소문자 무시)으로 정렬해 균형 이진 트리로.
        val left = IntArray(all.size) { -1 }
        val right = IntArray(all.size) { -1 }
        val child = IntArray(all.size) { -1 }
        // Length comes first, then uppercase text, so "Zz" sorts before "abc"; build picks the
        // middle element as the subtree root to keep the sibling tree balanced.
        fun sort(n: Node) = n.children.sortedWith { a, b ->
            if (a.name.length != b.name.length) a.name.length - b.name.length
            else a.name.uppercase().compareTo(b.name.uppercase())
        }
        fun build(list: List<Node>): Int {
            if (list.isEmpty()) return -1
            val m = list.size / 2
            val id = idOf[list[m]]!!
            left[id] = build(list.subList(0, m))
            right[id] = build(list.subList(m + 1, list.size))
            return id
        }
        // A storage with no children gets child -1.
        for (n in all) if (n.isStorage()) child[idOf[n]!!] = build(sort(n))

        // 5) 디렉터리 바이트.
        fun putU16(b: ByteArray, i: Int, v: Int) { b[i] = v.toByte(); b[i + 1] = (v shr 8).toByte() }
        // Little-endian; markers such as END (-2) come out as FE FF FF FF.
        fun putI32(b: ByteArray, i: Int, v: Int) { putU16(b, i, v and 0xFFFF); putU16(b, i + 2, v ushr 16) }
        fun putI64(b: ByteArray, i: Int, v: Long) { putI32(b, i, v.toInt()); putI32(b, i + 4, (v ushr 32).toInt()) }
        val dir = ByteArray(dirSecs * ss)
        for (i in 0 until dir.size / 128) {
            val off = i * 128
            // Padding slots in the last directory sector keep a zero name and type and get -1
            // links.
            if (i >= all.size) { putI32(dir, off + 68, -1); putI32(dir, off + 72, -1); putI32(dir, off + 76, -1); continue }
            val n = all[i]
            // 31 UTF-16 units plus the zero terminator fit the 64-byte name field; the length
            // field counts the terminator.
            val nm = n.name.take(31).toByteArray(Charsets.UTF_16LE)
            nm.copyInto(dir, off)
            putU16(dir, off + 64, nm.size + 2)
            dir[off + 66] = n.type.toByte()
            dir[off + 67] = 1 // 노드 색상(읽기 코드는 색상을 보지 않음)
            putI32(dir, off + 68, left[i]); putI32(dir, off + 72, right[i]); putI32(dir, off + 76, child[i])
            n.clsid.copyInto(dir, off + 80, 0, 16)
            putI32(dir, off + 96, n.state)
            putI64(dir, off + 100, n.ctime); putI64(dir, off + 108, n.mtime)
            // The root entry's start and size describe the mini stream container.
            if (i == 0) {
                putI32(dir, off + 116, if (miniBytes.isEmpty()) END else miniStreamStart)
                putI32(dir, off + 120, miniBytes.size)
            } else if (n.isStream) {
                // For streams under cutoff this is a mini-sector index, otherwise a regular sector
                // id.
                putI32(dir, off + 116, if (n.data.isEmpty()) END else start[i])
                putI32(dir, off + 120, n.data.size)
            }
        }

        // 6) 헤더.
        val out = ByteArray(512 + total * ss)
        SIG.copyInto(out, 0)
        // Minor version 0x3E, major version 3, byte-order mark 0xFFFE, then shifts 9 and 6 for
        // 512-byte sectors and 64-byte mini sectors.
        putU16(out, 24, 0x3E); putU16(out, 26, 3); putU16(out, 28, 0xFFFE)
        putU16(out, 30, 9); putU16(out, 32, 6)
        putI32(out, 44, fatSecs)
        putI32(out, 48, dirStart)
        putI32(out, 56, cutoff)
        putI32(out, 60, if (miniFatSecs == 0) END else miniFatStart)
        putI32(out, 64, miniFatSecs)
        putI32(out, 68, if (difatSecs == 0) END else difatIds[0])
        putI32(out, 72, difatSecs)
        // The first 109 FAT sector ids go in the header; unused slots are FREE.
        for (k in 0 until 109) putI32(out, 76 + k * 4, if (k < fatSecs) fatIds[k] else FREE)
        // 섹터에서 시작하는 DIFAT(거의 작은 파일에서는 여기까지 도달하지 않음)
        for (d in 0 until difatSecs) {
            val base = 512 + difatIds[d] * ss
            for (k in 0 until 127) {
                // fi indexes the overall FAT list, continuing after the 109 header slots; offset
                // 508 links to the next DIFAT sector.
                val fi = 109 + d * 127 + k
                putI32(out, base + k * 4, if (fi < fatSecs) fatIds[fi] else FREE)
            }
            putI32(out, base + 508, if (d + 1 < difatSecs) difatIds[d + 1] else END)
        }
        // FAT 쓰기.
        for (k in 0 until fatSecs) for (j in 0 until 128) putI32(out, (512 + fatIds[k] * ss) + j * 4, fat[k * 128 + j])

        // Follows the FAT chain from id, copying up to one sector per link; it stops at a negative
        // marker, and the tail of a partial last sector stays zero.
        fun put(id: Int, data: ByteArray) {
            var c = id; var p = 0
            while (c >= 0 && p < data.size) {
                val n = minOf(ss, data.size - p)
                data.copyInto(out, 512 + c * ss, p, p + n)
                p += n; c = fat[c]
            }
        }
        // 디렉터리·미니FAT·미니스트림·큰 스트림.
        put(dirStart, dir)
        // Mini FAT slots past the used entries are filled with -1 (FREE).
        if (miniFatSecs > 0) { val mf = ByteArray(miniFatSecs * ss) { -1 }; for ((k, v) in miniFat.withIndex()) putI32(mf, k * 4, v); put(miniFatStart, mf) }
        if (miniStreamSecs > 0) put(miniStreamStart, miniBytes)
        for ((i, d) in bigs) put(bigStart[i]!!, d)
        return out
    }

    companion object {
        private val SIG = byteArrayOf(
            0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte()
        )
        private const val END = -2
        private const val FREE = -1
        private const val FATSECT = -3
        private const val DIFSECT = -4

        /**
         * Requires at least a full header plus the signature bytes.
         */
        fun isCfb(b: ByteArray) = b.size >= 512 && SIG.indices.all { b[it] == SIG[it] }

        @Suppress("NAME_SHADOWING")
        fun read(b: ByteArray): CfbFile {
            if (!isCfb(b)) throw EditException("문서 형식이 올바르지 않습니다.")
            val shift = readU16(b, 30)
            val miniShift = readU16(b, 32)
            // Accepts 512- or 4096-byte sectors and only 64-byte mini sectors.
            if ((shift != 9 && shift != 12) || miniShift != 6) throw EditException("문서 형식이 올바르지 않습니다.")
            val ss = 1 shl shift
            val ms = 1 shl miniShift
            val dirStart = readI32(b, 48)
            val cutoff = readI32(b, 56)
            val miniFatStart = readI32(b, 60)
            val nMiniFat = readI32(b, 64)
            var difatStart = readI32(b, 68)
            val nDifat = readI32(b, 72)

            val fatSecs = ArrayList<Int>()
            // Negative header DIFAT slots are skipped.
            for (i in 0 until 109) readI32(b, 76 + i * 4).takeIf { it >= 0 }?.let { fatSecs.add(it) }
            var guard = 0
            // guard caps the walk at the smaller of the declared DIFAT count and the file's sector
            // count, so a looping chain cannot run forever; each sector's last slot is the
            // next-sector link, hence ss/4 - 1 ids.
            while (difatStart >= 0 && guard++ <= minOf(nDifat, b.size / ss)) {
                val s = readSector(ss, b, difatStart)
                val count = (ss / 4) - 1
                for (i in 0 until count) readI32(s, i * 4).takeIf { it >= 0 }?.let { fatSecs.add(it) }
                difatStart = readI32(s, ss - 4)
            }
            // FAT을 읽습니다.
            val fat = IntArray(fatSecs.size * (ss / 4))
            for ((k, id) in fatSecs.withIndex()) {
                val s = readSector(ss, b, id)
                for (i in 0 until ss / 4) fat[k * (ss / 4) + i] = readI32(s, i * 4)
            }
            // Returns whole sectors, so callers trim to the real size; n throws once a chain has
            // more links than the FAT has entries.
            fun chain(start: Int): ByteArray {
                val out = ByteArrayOutputStream()
                var c = start; var n = 0
                while (c >= 0) {
                    if (c >= fat.size || n++ > fat.size) throw EditException("문서가 손상되었습니다(연결).")
                    out.write(readSector(ss, b, c)); c = fat[c]
                }
                return out.toByteArray()
            }

            val dir = chain(dirStart)
            val miniFatBytes = if (miniFatStart >= 0 && nMiniFat > 0) chain(miniFatStart) else ByteArray(0)
            val miniFat = IntArray(miniFatBytes.size / 4) { readI32(miniFatBytes, it * 4) }

            // 디렉터리 항목
            class Entry(val name: String, val type: Int, val left: Int, val right: Int, val child: Int,
                        val clsid: ByteArray, val state: Int, val ct: Long, val mt: Long, val start: Int, val size: Long)
            val entries = (0 until dir.size / 128).map { i ->
                val o = i * 128
                val nl = readU16(dir, o + 64)
                /**
                 * The length field is in bytes including the terminator and is capped at 62 bytes.
                 */
                val name = if (nl >= 2) String(dir, o, minOf(nl - 2, 62), Charsets.UTF_16LE) else ""
                Entry(name, dir[o + 66].toInt() and 0xFF,
                    readI32(dir, o + 68), readI32(dir, o + 72), readI32(dir, o + 76),
                    dir.copyOfRange(o + 80, o + 96), readI32(dir, o + 96),
                    readI64(dir, o + 100), readI64(dir, o + 108),
                    readI32(dir, o + 116),
                    if (readU16(b, 26) == 3) readI32(dir, o + 120).toLong() and 0xFFFFFFFFL
                    else readI64(dir, o + 120))
            }
            // Entry 0 must be the root (type 5).
            if (entries.isEmpty() || entries[0].type != 5) throw EditException("문서가 손상되었습니다(디렉터리).")

            // 미니 스트림.
            val miniStream = if (entries[0].start >= 0) chain(entries[0].start) else ByteArray(0)

            fun readData(e: Entry): ByteArray {
                if (e.type != 2 || e.size == 0L) return ByteArray(0)
                if (e.size < 0) throw EditException("문서가 손상되었습니다(디렉터리).")
                if (e.size > Int.MAX_VALUE) throw EditException("너무 큰 문서입니다.")
                // Uses the cutoff from the header, unlike toBytes, which always writes 4096; a
                // 130-byte stream reads 3 mini sectors (192 bytes) and is trimmed to 130.
                return if (e.size < cutoff) {
                    val out = ByteArrayOutputStream()
                    var c = e.start; var n = 0
                    while (c >= 0 && out.size().toLong() < e.size) {
                        if (c >= miniFat.size || n++ > miniFat.size || c.toLong() * ms + ms > miniStream.size) throw EditException("문서가 손상되었습니다(작은 스트림).")
                        out.write(miniStream, c * ms, ms); c = miniFat[c]
                    }
                    out.toByteArray().copyOf(e.size.toInt())
                } else chain(e.start).let { it.copyOf(e.size.toInt()) }
            }
            // An in-order walk of the left/right links yields the children; seen keeps any entry,
            // including one reached twice or through a loop, from being attached more than once.
            fun build(i: Int, seen: HashSet<Int>): Node {
                val e = entries[i]
                val n = Node(e.name, e.type, readData(e), e.clsid, e.state, e.ct, e.mt)
                fun walk(j: Int) {
                    if (j < 0 || j >= entries.size || !seen.add(j)) return
                    walk(entries[j].left); n.children.add(build(j, seen)); walk(entries[j].right)
                }
                walk(e.child)
                return n
            }
            return CfbFile(build(0, hashSetOf(0)))
        }

        /**
         * Little-endian readers; readI32 returns a signed Int, so the markers come back negative.
         */
        private fun readU16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        private fun readI32(b: ByteArray, i: Int) = readU16(b, i) or (readU16(b, i + 2) shl 16)
        private fun readI64(b: ByteArray, i: Int) =
            (readI32(b, i).toLong() and 0xFFFFFFFFL) or (readI32(b, i + 4).toLong() shl 32)
        private fun readSector(ss: Int, file: ByteArray, id: Int): ByteArray {
            // Sector n starts at (n+1)*ss because the header occupies the first sector-sized slot.
            val o = (id + 1L) * ss
            if (id < 0 || o + ss > file.size) throw EditException("문서가 손상되었습니다(섹터).")
            return file.copyOfRange(o.toInt(), (o + ss).toInt())
        }
    }
}
