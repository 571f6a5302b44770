/*
 * Parses the cross-reference chain once, at construction, into a map from object number to
 * location, then reads objects only when asked for. Object streams are decoded on demand and
 * cached. Added and changed objects go into a separate map that get and getRaw consult first, so
 * edits shadow the file's contents. save writes the untouched original bytes followed by those
 * objects, a new xref table and a trailer linked back through /Prev. Setting objectFilter clears
 * the object-stream cache, so cached streams are decoded again through the new filter.
 */
package app.docviewer.edit.pdf

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.TreeMap

/**
 * A PDF read through its cross-reference sections (classic tables and streams, /Prev chains,
 * object streams), with new and changed objects kept aside until [save] appends them to the
 * original bytes as an incremental update.
 */
class PdfDocument private constructor(private val bytes: ByteArray) {

    /**
     * A leaf of the page tree. [cropBox] is (x0, y0, x1, y1) with x0 < x1 and y0 < y1; [rotate] is
     * 0, 90, 180 or 270.
     */
    class Page(val ref: PRef, val cropBox: DoubleArray, val rotate: Int)

    /** Type 0 free, 1 at byte offset [a] with generation [b], 2 in object stream [a] at index [b] (xref stream kinds). */
    private class Entry(val type: Int, val a: Long, val b: Int)

    /** A decoded object stream: [pairs] holds N (number, offset) pairs, offsets counted from [first]. */
    private class ObjStm(val data: ByteArray, val first: Int, val pairs: IntArray)

    /** The `%PDF-x.y` line, without its end of line. */
    val header: String

    /** The newest trailer (for a cross-reference stream, its dictionary). */
    val trailer: PDict

    /** Number → generation of the objects in use, compressed ones included (generation 0). */
    val objectIds: Map<Int, Int>

    /**
     * Applied by [get] to each object read from the file, with its number and generation. Objects
     * inside an object stream are not passed to it; the stream holding them is.
     */
    var objectFilter: ((Int, Int, PObj) -> PObj)? = null
        set(v) { field = v; objStms.clear() }

    /**
     * Merged view of all xref sections, where the newest section wins; it is filled only in init.
     */
    private val entries = HashMap<Int, Entry>()
    private val objStms = HashMap<Int, ObjStm>()
    /**
     * Insertion order decides the order in which save writes the objects; a number present here
     * hides the file's object with that number.
     */
    private val changed = LinkedHashMap<Int, PObj>()
    // Objects being read, so a reference cycle (a stream length or object stream pointing back)
    // reads as null instead of recursing forever.
    private val busy = HashSet<Int>()
    /**
     * Offset of the newest xref section; the trailer written by save points /Prev at it.
     */
    private val startxref: Long
    /**
     * Next number for add, which is at least /Size and above every number listed in any section.
     */
    private var nextNum: Int

    init {
        // The header need not start at byte 0, but only the first 1024 bytes are searched.
        val h = indexOf("%PDF-".toByteArray(), 0, minOf(bytes.size, 1024))
        if (h < 0) throw PdfEditException("PDF 파일이 아닙니다.")
        var e = h + 5
        // The version runs over digits and dots only, so "%PDF-1.7\n" gives "%PDF-1.7".
        while (e < bytes.size && (bytes[e] in '0'.code..'9'.code || bytes[e] == '.'.code.toByte())) e++
        header = String(bytes, h, e - h, Charsets.ISO_8859_1)

        // The last startxref in the file belongs to the newest update.
        val sx = lastIndexOf("startxref".toByteArray())
        if (sx < 0) bad()
        // The lexer starts right after the nine letters of "startxref".
        startxref = (PdfLexer(bytes, sx + 9).obj() as? PNum)?.long ?: bad()
        // The newest section is read first; an entry it gives (free ones too) hides older ones.
        var off: Long? = startxref
        // seen stops a /Prev chain that loops back to an offset already read.
        val seen = HashSet<Long>()
        var newest: PDict? = null
        while (off != null && seen.add(off)) {
            val lx = lexer(off)
            val sec = HashMap<Int, Entry>()
            val t = if (lx.peekKeyword("xref")) readTable(lx, sec).also { t ->
                // Hybrid file: the table lists compressed objects as free; its /XRefStm has them.
                (t["XRefStm"] as? PNum)?.let { x ->
                    val more = HashMap<Int, Entry>()
                    readStream(lexer(x.long), more)
                    // A table entry that is in use wins; the stream's entry fills only numbers the
                    // table lists as free or does not list.
                    for ((n, en) in more) if (sec[n]?.type != 1) sec[n] = en
                }
            } else readStream(lx, sec)
            // putIfAbsent keeps the entry from the newer section already read.
            for ((n, en) in sec) entries.putIfAbsent(n, en)
            // Only the first trailer read, the one startxref leads to, is kept as the trailer.
            if (newest == null) newest = t
            off = (t["Prev"] as? PNum)?.long
        }
        trailer = newest ?: bad()
        objectIds = TreeMap<Int, Int>().also { m ->
            for ((n, en) in entries) if (en.type == 1) m[n] = en.b else if (en.type == 2) m[n] = 0
        }
        // For example, /Size 10 with object 12 listed gives 13, while /Size 20 with a highest
        // number of 12 gives 20.
        nextNum = maxOf((trailer["Size"] as? PNum)?.long?.toInt() ?: 0, (entries.keys.maxOrNull() ?: 0) + 1)
    }

    /** Leaves of the page tree in order, attributes inherited from their ancestors. */
    val pages: List<Page> by lazy {
        // A missing /Root, or one that is not a dictionary, fails here with its own message.
        val root = resolve(trailer["Root"]) as? PDict ?: throw PdfEditException("PDF 카탈로그가 없습니다.")
        // walk starts with nothing inherited and an empty visited set.
        ArrayList<Page>().also { walk(root["Pages"], null, null, null, HashSet(), it) }
    }

    /** The object as in the file (or as added or changed), never passed to [objectFilter]; null if absent. */
    fun getRaw(num: Int): PObj? = changed[num] ?: read(num, false)

    /** The object passed through [objectFilter]; null if absent. */
    fun get(num: Int): PObj? = changed[num] ?: read(num, true)

    /** Adds [o] as a new object numbered from /Size up. */
    fun add(o: PObj): PRef {
        // Numbers are never reused, and added objects always get generation 0.
        val n = nextNum++
        changed[n] = o
        return PRef(n, 0)
    }

    /** Appends [refs] to the page's /Annots, whether absent, inline or an indirect array. */
    fun appendAnnots(page: Page, refs: List<PRef>) {
        // A page that does not resolve to a dictionary fails.
        val pd = get(page.ref.num) as? PDict ?: bad()
        val annots = pd["Annots"]
        val arr = if (annots is PRef) get(annots.num) as? PArr else null
        if (annots is PRef && arr != null) {
            // When /Annots refers to an array object, only that array is recorded as changed and
            // the page dictionary is left alone.
            arr.items.addAll(refs); changed[annots.num] = arr
        } else {
            // An indirect /Annots that is no array is replaced.
            (annots as? PArr ?: PArr().also { pd["Annots"] = it }).items.addAll(refs)
            // The page dictionary itself is recorded as changed, since the extended or new inline
            // array lives inside it.
            changed[page.ref.num] = pd
        }
    }

    /**
     * The original bytes followed by the added and changed objects, a cross-reference table for
     * them and a trailer whose /Prev points at the original section.
     */
    fun save(): ByteArray {
        // The capacity is only an initial guess; the stream grows as needed.
        val out = ByteArrayOutputStream(bytes.size + 64 * 1024)
        out.write(bytes)
        // Makes the first appended object start on its own line.
        if (bytes.isNotEmpty() && bytes.last() != '\n'.code.toByte() && bytes.last() != '\r'.code.toByte()) out.ascii("\n")
        val offsets = TreeMap<Int, Pair<Long, Int>>()
        for ((num, o) in changed) {
            // Changed objects keep their existing generation; new ones use 0.
            val gen = objectIds[num] ?: 0
            // The buffer already holds the original bytes, so these are absolute file offsets.
            offsets[num] = out.size().toLong() to gen
            out.ascii("$num $gen obj\n"); PdfWriter.write(o, out); out.ascii("\nendobj\n")
        }
        // This is the absolute offset that is later written after startxref.
        val xrefPos = out.size()
        // Object 0 heads the free list; then one subsection per run of consecutive numbers.
        out.ascii("xref\n0 1\n0000000000 65535 f\r\n")
        // The TreeMap gives the numbers sorted, so 5, 6, 7 and 10 produce a subsection "5 3" and a
        // subsection "10 1".
        val nums = offsets.keys.toList()
        var i = 0
        while (i < nums.size) {
            var j = i
            while (j + 1 < nums.size && nums[j + 1] == nums[j] + 1) j++
            out.ascii("${nums[i]} ${j - i + 1}\n")
            for (k in i..j) {
                val (o, g) = offsets.getValue(nums[k])
                // Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, "n" and
                // CR LF. Locale.ROOT keeps the digits ASCII.
                out.ascii("%010d %05d n\r\n".format(Locale.ROOT, o, g))
            }
            i = j + 1
        }
        val t = PDict()
        // /Size is one past the highest number, whether that number came from the file or from
        // add.
        t["Size"] = num(nextNum)
        t["Prev"] = num(startxref)
        // Only Root, Info and ID are carried over from the newest trailer.
        for (k in listOf("Root", "Info", "ID")) trailer[k]?.let { t[k] = it }
        out.ascii("trailer\n"); PdfWriter.write(t, out); out.ascii("\nstartxref\n$xrefPos\n%%EOF\n")
        return out.toByteArray()
    }

    private fun bad(): Nothing = throw PdfEditException("PDF 구조를 읽을 수 없습니다.")

    /**
     * An offset outside the file fails instead of reading out of range.
     */
    private fun lexer(off: Long): PdfLexer = if (off in 0 until bytes.size) PdfLexer(bytes, off.toInt(), ::length) else bad()

    /**
     * Given to lexers to resolve an indirect /Length; it goes through get, so busy turns a length
     * that refers back into null.
     */
    private fun length(r: PRef): Int? = int(r)

    private fun resolve(o: PObj?): PObj? = if (o is PRef) get(o.num) else o

    /**
     * Gives null for an absent object or one that is not a number.
     */
    private fun int(o: PObj?): Int? = (resolve(o) as? PNum)?.long?.toInt()

    private fun read(num: Int, filtered: Boolean): PObj? {
        // Numbers missing from every section, free entries and objects already being read all give
        // null.
        val e = entries[num] ?: return null
        if (e.type != 1 && e.type != 2 || !busy.add(num)) return null
        try {
            if (e.type == 2) return fromObjStm(e.a.toInt(), e.b, num)
            val lx = lexer(e.a)
            // The "num gen obj" header must be present, but its values are not used.
            lx.objHeader() ?: bad()
            val o = lx.obj()
            // A filter that returns null leaves the object as read.
            return if (filtered) objectFilter?.invoke(num, e.b, o) ?: o else o
        } finally {
            // The number is released even when reading throws, so a later call can try again.
            busy.remove(num)
        }
    }

    /** The object comes out of the stream fetched through [get], so it is not filtered again. */
    private fun fromObjStm(stm: Int, index: Int, num: Int): PObj? {
        // The stream is fetched through get, so objectFilter applies to it before it is decoded.
        val os = objStms.getOrPut(stm) {
            val s = get(stm) as? PStream ?: bad()
            val data = decode(s)
            // A missing /N gives an empty pair table, so no object can be found in this stream.
            val n = int(s.dict["N"]) ?: 0
            val lx = PdfLexer(data, 0)
            // The first 2N numbers of the decoded data are the (object number, offset) pairs;
            // anything other than a number among them fails.
            ObjStm(data, int(s.dict["First"]) ?: bad(), IntArray(2 * n) { (lx.obj() as? PNum)?.long?.toInt() ?: bad() })
        }
        val n = os.pairs.size / 2
        // The index is trusted when the number there matches; otherwise the pairs are searched.
        val i = if (index in 0 until n && os.pairs[2 * index] == num) index
            else (0 until n).firstOrNull { os.pairs[2 * it] == num } ?: return null
        // Offsets count from /First: with First 40 and a pair offset of 12, the object starts at
        // byte 52 of the decoded data.
        val at = os.first + os.pairs[2 * i + 1]
        if (at !in 0 until os.data.size) bad()
        return PdfLexer(os.data, at, ::length).obj()
    }

    /** Stream data with its FlateDecode filters (and PNG predictors) undone; other filters fail. */
    private fun decode(s: PStream): ByteArray {
        // Accepts a single filter name or an array of them; DecodeParms is matched by position, so
        // the i-th parameter dictionary goes with the i-th filter.
        val filters = when (val f = resolve(s.dict["Filter"])) { is PName -> listOf(f); is PArr -> f.items; else -> emptyList() }
        val parms = when (val d = resolve(s.dict["DecodeParms"])) { is PDict -> listOf(d); is PArr -> d.items; else -> emptyList() }
        var data = s.data
        filters.forEachIndexed { i, f ->
            if ((resolve(f) as? PName)?.name != "FlateDecode") bad()
            data = Flate.inflate(data)
            // A missing parameter entry means no predictor step for that filter.
            val p = resolve(parms.getOrNull(i)) as? PDict
            // Without values, the predictor defaults to 1, with one column, one colour and 8 bits
            // per component.
            if (p != null) data = Flate.unpredict(
                data, int(p["Predictor"]) ?: 1, int(p["Columns"]) ?: 1, int(p["Colors"]) ?: 1, int(p["BitsPerComponent"]) ?: 8
            )
        }
        return data
    }

    /** A classic table after "xref", up to and including its trailer, which it returns. */
    private fun readTable(lx: PdfLexer, sec: HashMap<Int, Entry>): PDict {
        // Skips "xref", which peekKeyword found without consuming it.
        lx.p += 4
        while (true) {
            // "trailer" is seven letters long; its dictionary ends the table.
            if (lx.peekKeyword("trailer")) { lx.p += 7; return lx.obj() as? PDict ?: bad() }
            val start = (lx.obj() as? PNum)?.long?.toInt() ?: bad()
            val count = (lx.obj() as? PNum)?.long?.toInt() ?: bad()
            for (i in 0 until count) {
                val off = (lx.obj() as? PNum)?.long ?: bad()
                val gen = (lx.obj() as? PNum)?.long?.toInt() ?: bad()
                // The lexer returns bare keywords as names with a "#kw:" prefix, so the n and f
                // markers arrive as "#kw:n" and "#kw:f".
                val inUse = when ((lx.obj() as? PName)?.name) { "#kw:n" -> true; "#kw:f" -> false; else -> bad() }
                // Numbers run from the subsection start, so "10 3" fills 10, 11 and 12.
                sec[start + i] = if (inUse) Entry(1, off, gen) else Entry(0, 0, 0)
            }
        }
    }

    /** A cross-reference stream object; returns its dictionary. */
    private fun readStream(lx: PdfLexer, sec: HashMap<Int, Entry>): PDict {
        lx.objHeader() ?: bad()
        val s = lx.obj() as? PStream ?: bad()
        // /W gives the byte widths of the three fields; each width of 0 to 8 bytes fits in a Long.
        val w = (s.dict["W"] as? PArr)?.items?.map { int(it) ?: bad() } ?: bad()
        if (w.size < 3 || w.any { it !in 0..8 }) bad()
        // Without /Index, the stream covers numbers 0 to /Size - 1.
        val index = (s.dict["Index"] as? PArr)?.items?.map { int(it) ?: bad() } ?: listOf(0, int(s.dict["Size"]) ?: bad())
        val data = decode(s)
        var p = 0
        // Reads n bytes big-endian: with widths 1 2 1, the bytes 01 00 2A 00 give type 1, a = 42
        // and b = 0.
        fun field(n: Int): Long { var v = 0L; repeat(n) { v = (v shl 8) or (data[p++].toLong() and 0xFF) }; return v }
        // /Index holds (first number, count) pairs; an odd trailing value is ignored.
        for (k in 0 until index.size / 2) for (i in 0 until index[2 * k + 1]) {
            // A short stream ends the section early.
            if (p + w[0] + w[1] + w[2] > data.size) return s.dict
            // A missing type field means type 1.
            val type = if (w[0] == 0) 1 else field(w[0]).toInt()
            // a is the byte offset for type 1 or the object stream number for type 2; b is the
            // generation or the index within that stream.
            val a = field(w[1]); val b = field(w[2]).toInt()
            // Type 0 and unknown types are stored as free entries, which still hide entries from
            // older sections.
            sec[index[2 * k] + i] = if (type == 1 || type == 2) Entry(type, a, b) else Entry(0, 0, 0)
        }
        return s.dict
    }

    /** Depth first through /Kids, carrying the inheritable CropBox, MediaBox and Rotate down. */
    private fun walk(node: PObj?, crop: PObj?, media: PObj?, rot: PObj?, seen: HashSet<Int>, out: MutableList<Page>) {
        // Only indirect nodes are followed; inline or missing kids are skipped.
        val ref = node as? PRef ?: return
        // A node reached a second time is dropped, so a looping or shared subtree adds its pages
        // once.
        if (!seen.add(ref.num)) return
        val d = get(ref.num) as? PDict ?: return
        // A node's own value replaces the inherited one.
        val c = d["CropBox"] ?: crop; val m = d["MediaBox"] ?: media; val r = d["Rotate"] ?: rot
        val kids = resolve(d["Kids"]) as? PArr
        // A node with /Kids is treated as interior unless it is marked /Type /Page.
        if (kids != null && (d["Type"] as? PName)?.name != "Page") { for (k in kids.items) walk(k, c, m, r, seen, out); return }
        // A missing or non-numeric /Rotate counts as 0.
        val deg = int(r) ?: 0
        // The crop box is clipped to the media box; where the two don't meet, the media box is used.
        val mb = box(m)
        val cb = box(c)?.let { b -> if (mb == null) b else doubleArrayOf(maxOf(b[0], mb[0]), maxOf(b[1], mb[1]),
            minOf(b[2], mb[2]), minOf(b[3], mb[3])).takeIf { it[0] < it[2] && it[1] < it[3] } }
        // Falls back to the media box, then to 612 x 792 points. Rotation is brought into range:
        // -90 gives 270, 450 gives 90, and values that are not multiples of 90 truncate toward
        // zero before that step, so 100 gives 90.
        out.add(Page(ref, cb ?: mb ?: doubleArrayOf(0.0, 0.0, 612.0, 792.0), (deg / 90 % 4 + 4) % 4 * 90))
    }

    private fun box(o: PObj?): DoubleArray? {
        // Every item must resolve to a number; any other item makes the whole box null.
        val v = (resolve(o) as? PArr)?.items?.map { (resolve(it) as? PNum)?.raw?.toDoubleOrNull() ?: return null } ?: return null
        if (v.size != 4) return null
        // Corners may come in any order; they are sorted so that x0 ≤ x1 and y0 ≤ y1.
        return doubleArrayOf(minOf(v[0], v[2]), minOf(v[1], v[3]), maxOf(v[0], v[2]), maxOf(v[1], v[3]))
    }

    private fun indexOf(k: ByteArray, from: Int, to: Int): Int {
        // The key must end before to; when the range is too short, the result is -1.
        outer@ for (i in from..to - k.size) {
            for (j in k.indices) if (bytes[i + j] != k[j]) continue@outer
            return i
        }
        return -1
    }

    private fun lastIndexOf(k: ByteArray): Int {
        // Scans backwards from the end, so the last occurrence is found.
        outer@ for (i in bytes.size - k.size downTo 0) {
            for (j in k.indices) if (bytes[i + j] != k[j]) continue@outer
            return i
        }
        return -1
    }

    companion object {
        /**
         * Reads [bytes]; an encrypted file is refused unless [allowEncrypted]. Failures are
         * [PdfEditException]s.
         */
        fun load(bytes: ByteArray, allowEncrypted: Boolean = false): PdfDocument = try {
            PdfDocument(bytes).also {
                val encrypted = it.trailer["Encrypt"] != null
                if (encrypted && !allowEncrypted) throw PdfEditException("암호가 걸린 PDF는 편집할 수 없습니다.")
                // The page tree of an encrypted file may sit in object streams that only a filter
                // can decrypt, so there it is read on first use.
                if (!encrypted) it.pages
            }
        } catch (e: PdfEditException) {
            // A PdfEditException passes through unchanged; any other runtime failure while parsing
            // is wrapped with the generic message.
            throw e
        } catch (e: RuntimeException) {
            throw PdfEditException("PDF 구조를 읽을 수 없습니다.", e)
        }
    }
}
