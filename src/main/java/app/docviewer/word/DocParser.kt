/*
 * Turns a binary word-processing document, given as a main stream (wd), a table stream (tbl) and
 * an optional data stream, into a list of Sections made of Blocks. Construction reads the header
 * counts and the piece table, which maps character positions to byte offsets in wd. parse() then
 * loads the formatting pages, stylesheet and list tables, reads footnote, section and
 * header/footer ranges, and walks each section's characters through range(). range() finds each
 * character's run and paragraph properties by binary search over offset spans, resolves style
 * inheritance through memoized maps, and builds paragraphs, nested tables, fields, footnotes and
 * images, adding warnings and image bytes to the public collections as it goes.
 */
package app.docviewer.word

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow

/**
 * wd is the stream that every file offset in this class indexes, and tbl holds the tables located
 * through the header's offset/length pairs. dataStream, when present, supplies pictures and
 * indirect paragraph properties. cancel is polled every 4096 characters while text is walked.
 */
class DocParser(
    val wd: ByteArray,
    val tbl: ByteArray,
    val dataStream: ByteArray?,
    val cancel: CancelToken,
) {
    /**
     * A LinkedHashSet keeps each warning kind once, in the order it was first raised.
     */
    val warnings = LinkedHashSet<DocWarning>()
    /**
     * Keys are the generated ids "docpic0", "docpic1", … that the Inline.Image values in the
     * output refer to.
     */
    val images = HashMap<String, ByteArray>()

    private fun u16(b: ByteArray, i: Int) = DocEngine.u16(b, i)
    private fun s16(b: ByteArray, i: Int) = DocEngine.s16(b, i)
    private fun u32(b: ByteArray, i: Int) = DocEngine.u32(b, i)

    // ---- FIB ----
    private val csw = u16(wd, 32)
    /**
     * The header holds a 16-bit count of 16-bit words at offset 32, then those words, then a
     * 16-bit count of 32-bit values; lwBase is where the 32-bit array begins. With csw = 14 it is
     * 34 + 28 + 2 = 64.
     */
    private val lwBase = 34 + csw * 2 + 2
    private val cslw = u16(wd, 34 + csw * 2)
    /**
     * After the cslw 32-bit values and another 2-byte count come 8-byte (offset, length) pairs
     * into tbl. With lwBase 64 and cslw 22 this gives 64 + 88 + 2 = 154.
     */
    private val fcLcbBase = lwBase + cslw * 4 + 2
    private fun lw(i: Int) = u32(wd, lwBase + i * 4)
    /**
     * Character counts of the main, footnote and header stories. The later stories follow the main
     * text in character-position space, so footnote positions are shifted by ccpText and header
     * positions by ccpText + ccpFtn.
     */
    private val ccpText = lw(3)
    private val ccpFtn = lw(4)
    private val ccpHdd = lw(5)
    private fun fc(i: Int) = u32(wd, fcLcbBase + i * 8)
    private fun lcb(i: Int) = u32(wd, fcLcbBase + i * 8 + 4)

    // ---- Piece table ----
    private class Piece(val cpStart: Int, val cpEnd: Int, val fc: Int, val compressed: Boolean)

    /**
     * Entries stay in table order, and each maps the character range [cpStart, cpEnd) to a byte
     * offset in wd. Compressed pieces store one byte per character, and the others store two.
     */
    private val pieces: List<Piece>

    /**
     * The piece table sits at pair 33. It may begin with type-1 blocks, each skipped by its 16-bit
     * length, and must then contain a type-2 block whose 32-bit length covers the piece PLC. Any
     * bounds failure aborts construction with DocError.Corrupted.
     */
    init {
        val f = fc(33)
        val l = lcb(33)
        if (f <= 0 || l <= 0 || f + l > tbl.size) throw DocError.Corrupted("")
        var p = f
        val end = f + l
        // Each type-1 block is 1 type byte, a 2-byte length and that many bytes, so the cursor
        // moves by 3 + length.
        while (p + 3 <= end && tbl[p].toInt() == 1) p += 3 + u16(tbl, p + 1)
        if (p + 5 > end || tbl[p].toInt() != 2) throw DocError.Corrupted("")
        val lcbPlc = u32(tbl, p + 1)
        val plc = p + 5
        // The PLC must hold at least one position and fit between plc and the end of the table.
        if (lcbPlc < 4 || lcbPlc > end - plc) throw DocError.Corrupted("")
        // The PLC holds n + 1 positions of 4 bytes followed by n descriptors of 8 bytes, which is
        // 12n + 4 bytes. With lcbPlc = 28, n = 2: three positions, then descriptors starting at
        // plc + 12.
        val n = (lcbPlc - 4) / 12
        pieces = (0 until n).map { i ->
            val cp0 = u32(tbl, plc + i * 4)
            val cp1 = u32(tbl, plc + (i + 1) * 4)
            val pcd = plc + (n + 1) * 4 + i * 8
            val fcv = u32(tbl, pcd + 2)
            // Bit 30 marks compressed text, and for such pieces the remaining 30 bits hold twice
            // the byte offset, hence the halving. For example, fcv = 0x40000800 is compressed and
            // starts at byte 0x400.
            val comp = fcv and 0x40000000 != 0
            // The descriptor's trailing 16-bit field is not applied here; a non-zero value only
            // adds PARTIAL_FORMAT.
            if (u16(tbl, pcd + 6) != 0) warnings += DocWarning.PARTIAL_FORMAT
            Piece(cp0, cp1, if (comp) (fcv and 0x3FFFFFFF) / 2 else fcv, comp)
        }
    }

    /** Emits each character in [cp0, cp1) together with its file offset. */
    private fun chars(cp0: Int, cp1: Int, out: (Char, Int) -> Unit) {
        // Each piece is clipped to the requested range, and pieces outside it give an empty loop.
        // Characters come out in piece-list order.
        for (pc in pieces) {
            val a = maxOf(cp0, pc.cpStart); val b = minOf(cp1, pc.cpEnd)
            for (cp in a until b) {
                val off = cp - pc.cpStart
                if (pc.compressed) {
                    val f = pc.fc + off
                    // This return ends the whole emission, not just the current piece, once an
                    // offset runs past wd.
                    if (f >= wd.size) return
                    val v = wd[f].toInt() and 0xFF
                    // Bytes 128–159 go through CP1252_HI, and every other byte becomes the
                    // character with that code.
                    out(if (v in 128..159) CP1252_HI[v - 128] else v.toChar(), f)
                } else {
                    // Uncompressed pieces hold 16-bit code units, so the offset advances by two
                    // bytes per character.
                    val f = pc.fc + off * 2
                    if (f < 0 || f + 1 >= wd.size) return
                    out(u16(wd, f).toChar(), f)
                }
            }
        }
    }

    // ---- FKPs ----
    private class Span(val fc0: Int, val fc1: Int, val grpprl: ByteArray, val istd: Int)

    /**
     * Run (chpx) and paragraph (papx) property spans keyed by file offset range [fc0, fc1).
     * loadFkps sorts both by fc0, which find() needs. istd is only filled for paragraph spans.
     */
    private val chpx = mutableListOf<Span>()
    private val papx = mutableListOf<Span>()

    private fun loadFkps() {
        /**
         * Pair 12 locates the character pages and pair 13 the paragraph pages. Sorting afterwards
         * is required because find() does a binary search.
         */
        loadFkpsPlc(12, false); loadFkpsPlc(13, true)
        chpx.sortBy { it.fc0 }; papx.sortBy { it.fc0 }
    }

    /**
     * Reads a PLC whose entries name 512-byte pages in wd. Each page lists cnt + 1 offsets, then
     * one byte per entry for runs or 13 bytes per entry for paragraphs, and keeps its entry count
     * in byte 511.
     */
    private fun loadFkpsPlc(idx: Int, para: Boolean) {
        val f = fc(idx); val l = lcb(idx)
        if (f <= 0 || l <= 0 || f + l > tbl.size) return
        // The PLC holds n + 1 offsets and n 4-byte page numbers, which is 8n + 4 bytes. Only the
        // page numbers after the offsets are read.
        val n = (l - 4) / 8
        for (i in 0 until n) {
            // The low 22 bits are the page number, and page 3 starts at byte 1536.
            val pn = u32(tbl, f + (n + 1) * 4 + i * 4) and 0x3FFFFF
            val page = pn * 512
            // Pages that do not lie wholly inside wd are skipped.
            if (page > wd.size - 512) continue
            val cnt = wd[page + 511].toInt() and 0xFF
            for (k in 0 until cnt) {
                val ox = page + (cnt + 1) * 4 + if (para) k * 13 else k
                // Stops when the entry's offset byte would reach the count byte at the end of the
                // page.
                if (ox >= page + 511) break
                val fc0 = u32(wd, page + k * 4); val fc1 = u32(wd, page + (k + 1) * 4)
                if (!para) {
                    // The offset byte counts 2-byte words from the page start, and 0 means the run
                    // has no properties of its own.
                    val off = (wd[page + (cnt + 1) * 4 + k].toInt() and 0xFF) * 2
                    val bs = if (off == 0) ByteArray(0) else {
                        val cb = wd[page + off].toInt() and 0xFF
                        // The property bytes are count-prefixed and clipped so they never read
                        // into the count byte.
                        wd.copyOfRange(page + off + 1, minOf(page + off + 1 + cb, page + 511))
                    }
                    chpx += Span(fc0, fc1, bs, 0)
                } else {
                    val bx = page + (cnt + 1) * 4 + k * 13
                    val off = (wd[bx].toInt() and 0xFF) * 2
                    if (off == 0) { papx += Span(fc0, fc1, ByteArray(0), 0); continue }
                    // A non-zero count byte is followed by count * 2 − 1 bytes. A zero count byte
                    // means the next byte is the count and count * 2 bytes follow. For example,
                    // count 3 gives 5 bytes: a 2-byte style index, then 3 bytes of sprms.
                    var cb = wd[page + off].toInt() and 0xFF
                    var st = page + off + 1
                    val len: Int
                    if (cb == 0) {
                        cb = wd[st].toInt() and 0xFF
                        st++
                        len = cb * 2
                    } else {
                        len = cb * 2 - 1
                    }
                    // Too short to hold the style index, so the span is kept with no properties.
                    if (st + 2 > page + 511) { papx += Span(fc0, fc1, ByteArray(0), 0); continue }
                    val end = minOf(st + len, page + 511)
                    // starts with the 2-byte istd
                    papx += Span(fc0, fc1, wd.copyOfRange(st + 2, maxOf(st + 2, end)), u16(wd, st))
                }
            }
        }
    }

    /**
     * Binary search for the span whose [fc0, fc1) contains f, or null when none does. For spans
     * [0,100) and [100,250) and f = 120, the first probe moves lo to 1 and the second returns
     * [100,250).
     */
    private fun find(list: List<Span>, f: Int): Span? {
        var lo = 0; var hi = list.size - 1
        while (lo <= hi) {
            val m = (lo + hi) ushr 1
            val s = list[m]
            when { f < s.fc0 -> hi = m - 1; f >= s.fc1 -> lo = m + 1; else -> return s }
        }
        return null
    }

    // ---- SPRM application ----
    private inline fun sprms(g: ByteArray, fn: (Int, Int, Int) -> Unit) {
        // Walks a sprm list, calling fn with the sprm code, the operand offset and the operand
        // length for each one. Parsing stops at the first operand that would overrun the array.
        var p = 0
        while (p + 2 <= g.size) {
            val sprm = u16(g, p); p += 2
            // The top three bits give the operand size: 0 or 1 means 1 byte, 2, 4 or 5 means 2
            // bytes, 3 means 4 bytes and 7 means 3 bytes. For example, 0x4A43 >> 13 = 2, so it has
            // a 2-byte operand. Code 6 is variable-length.
            val len = when (sprm shr 13 and 7) {
                0, 1 -> 1; 2, 4, 5 -> 2; 3 -> 4; 7 -> 3
                else -> when (sprm) {
                    // These two codes carry a 16-bit size, and the operand length is taken as one
                    // less than it, never below zero.
                    0xD606, 0xD608 -> { if (p + 2 > g.size) return; val l = u16(g, p) - 1; p += 2; l.coerceAtLeast(0) }
                    else -> { val l = g.getOrNull(p)?.toInt()?.and(0xFF) ?: 0; p++; l }
                }
            }
            if (p + len > g.size) return
            fn(sprm, p, len); p += len
        }
    }

    private val ICO = intArrayOf(
        0, 0x000000, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0xFFFF00,
        0xFFFFFF, 0x000080, 0x008080, 0x008000, 0x800080, 0x800000, 0x808000, 0x808080, 0xC0C0C0
    )

    /**
     * Adds a full alpha byte to the table entry for indices 1–16. It returns null for 0 and
     * out-of-range indices, so callers keep the current value.
     */
    private fun ico(i: Int) = if (i in 1 until ICO.size) 0xFF000000.toInt() or ICO[i] else null

    /**
     * Folds a sprm list onto base, with later sprms winning. Toggle sprms are judged against base,
     * the inherited value, not against the running result.
     */
    private fun applyChp(g: ByteArray, base: RunProps): RunProps {
        var r = base
        sprms(g) { sprm, o, _ ->
            if (o >= g.size) return@sprms
            val v = g[o].toInt() and 0xFF
            r = when (sprm) {
                0x0835 -> r.copy(bold = tog(v, base.bold))
                0x0836 -> r.copy(italic = tog(v, base.italic))
                0x0837, 0x2A53 -> r.copy(strike = v != 0)
                0x083C -> r.copy(hidden = v != 0)
                // A highlight is set only for a valid non-zero index.
                0x2A0C -> ico(v)?.let { if (v != 0) r.copy(highlight = it) else r } ?: r
                0x2A3E -> r.copy(underline = v != 0)
                0x2A42 -> ico(v)?.let { r.copy(color = it) } ?: r
                0x2A48 -> r.copy(superscript = v == 1, subscript = v == 2)
                // Size is stored in half-points, so 24 gives 12 pt.
                0x4A43 -> r.copy(size = u16(g, o) / 2f)
                // The 32-bit color holds red in the low byte and is reordered into ARGB; a value
                // whose top byte is 0xFF leaves the color unchanged. For c = 0x000000FF the result
                // is 0xFFFF0000.
                0x6870 -> { val c = u32(g, o)
                    if ((c ushr 24) == 0xFF) r else r.copy(color =
                        (0xFF000000u or ((c and 0xFF) shl 16).toUInt() or (c and 0xFF00).toUInt() or ((c shr 16) and 0xFF).toUInt()).toInt()) }
                else -> r
            }
        }
        return r
    }

    /**
     * Values 0 and 1 set the flag outright, 128 keeps the inherited value, 129 inverts it, and
     * anything else leaves it. If bold is inherited as true, 129 gives false, and with nothing
     * inherited it gives true.
     */
    private fun tog(v: Int, cur: Boolean?): Boolean? = when (v) {
        0 -> false; 1 -> true; 128 -> cur ?: false; 129 -> !(cur ?: false); else -> cur
    }

    /**
     * inTable and ttp mark outermost-level cell paragraphs and row ends, innerCell and innerTtp do
     * the same for nested levels, itap is the nesting depth, and tdef is the raw row-definition
     * operand.
     */
    private class Pap(val p: ParaProps, val inTable: Boolean, val ttp: Boolean, val itap: Int, val tdef: ByteArray?,
                      val innerCell: Boolean = false, val innerTtp: Boolean = false)

    /**
     * depth is 1 only for the indirect block read from the data stream, which keeps that block
     * from following another indirection.
     */
    private fun applyPap(g: ByteArray, base: ParaProps, depth: Int = 0): Pap {
        /**
         * The table flags start false on every call rather than coming from base, so only this
         * paragraph's own sprms, or its indirect block, can set them.
         */
        var p = base; var inT = false; var ttp = false; var itap = 0; var tdef: ByteArray? = null
        var innerCell = false; var innerTtp = false
        sprms(g) { s, o, len ->
            when (s) {
                // Unknown alignment codes fall back to LEFT.
                0x2403, 0x2461 -> p = p.copy(align = when (g[o].toInt()) { 1 -> Align.CENTER; 2 -> Align.RIGHT; 3 -> Align.JUSTIFY; 4 -> Align.DISTRIBUTE; else -> Align.LEFT })
                0x2405 -> p = p.copy(keepLines = g[o].toInt() != 0)
                0x2406 -> p = p.copy(keepNext = g[o].toInt() != 0)
                0x2407 -> p = p.copy(pageBreakBefore = g[o].toInt() != 0)
                0x2416 -> inT = g[o].toInt() != 0
                0x2417 -> ttp = g[o].toInt() != 0
                0x244B -> if (g[o].toInt() != 0) { inT = true; innerCell = true }
                0x244C -> if (g[o].toInt() != 0) { inT = true; innerTtp = true }
                0x260A -> p = p.copy(ilvl = g[o].toInt() and 0xFF)
                // The list override index is stored as text and parsed back to an ilfo number in
                // endParagraph.
                0x460B -> p = p.copy(numId = u16(g, o).toString())
                // LSPD: line height and multiple flag
                0x6412 -> {
                    // When mult is 1, dya counts 240ths of a line, so 360 gives 150%. Otherwise
                    // dya is in twips: −240 gives a fixed 12 pt, and 240 gives at least 12 pt.
                    val dya = s16(g, o); val mult = s16(g, o + 2)
                    p = p.copy(line =
                        if (mult == 1) LineSpacing(LineSpacing.Kind.PERCENT, dya / 240f * 100f)
                        else if (dya < 0) LineSpacing(LineSpacing.Kind.FIXED, -dya / 20f)
                        else LineSpacing(LineSpacing.Kind.AT_LEAST, dya / 20f))
                }
                // The operand is an offset into the data stream where a 16-bit count and a sprm
                // list sit. That list is applied on top of the current properties. Its flags are
                // merged by OR, while itap and tdef replace the current ones only when set.
                0x6646 -> if (depth == 0) dataStream?.let { ds ->
                    val at = u32(g, o)
                    if (at >= 0 && at + 2 <= ds.size) {
                        val cb = u16(ds, at)
                        val r = applyPap(ds.copyOfRange(at + 2, minOf(at + 2 + cb, ds.size)), p, 1)
                        p = r.p; if (r.inTable) inT = true; if (r.ttp) ttp = true
                        if (r.itap > 0) itap = r.itap; if (r.tdef != null) tdef = r.tdef
                        if (r.innerCell) innerCell = true; if (r.innerTtp) innerTtp = true
                    }
                }
                // Any positive nesting depth also marks the paragraph as inside a table.
                0x6649 -> { itap = u32(g, o); if (itap > 0) inT = true }
                // Indents are signed twips converted to points, so 360 gives 18 pt.
                0x840E, 0x845D -> p = p.copy(right = s16(g, o) / 20f)
                0x840F, 0x845E -> p = p.copy(left = s16(g, o) / 20f)
                0x8411, 0x8460 -> p = p.copy(first = s16(g, o) / 20f)
                // Space before and after is read as unsigned twips.
                0xA413 -> p = p.copy(before = u16(g, o) / 20f)
                0xA414 -> p = p.copy(after = u16(g, o) / 20f)
                // The row definition is kept raw and is decoded later in buildTable.
                0xD608 -> tdef = g.copyOfRange(o, o + len)
            }
        }
        return Pap(p, inT, ttp, itap, tdef, innerCell, innerTtp)
    }

    // ---- Stylesheet ----
    private class Std(val sgc: Int, val base: Int, val papx: ByteArray, val chpx: ByteArray)
    /**
     * Indexed by style index (istd). Empty slots are stored as null so later indices stay aligned.
     */
    private val styles = mutableListOf<Std?>()

    /**
     * The stylesheet sits at pair 1. It begins with a 16-bit header size, followed by the style
     * count and the fixed size of each entry's base part. The entries follow the header, each
     * prefixed with its 16-bit size.
     */
    private fun loadStyles() {
        val f = fc(1); val l = lcb(1)
        if (f < 0 || l <= 0 || f + l > tbl.size) return
        val cbStshi = u16(tbl, f); val cstd = u16(tbl, f + 2); val cbBase = u16(tbl, f + 4)
        var p = f + 2 + cbStshi
        for (i in 0 until cstd) {
            if (p + 2 > f + l) break
            val cb = u16(tbl, p); val st = p + 2
            p = st + cb
            if (p > f + l) break
            // Entries shorter than 6 bytes become null placeholders.
            if (cb < 6) { styles += null; continue }
            // The low 4 bits give the style kind, and the upper 12 bits give the base style index,
            // where 0x0FFF means none.
            val sgc = u16(tbl, st + 2) and 0xF; val base = u16(tbl, st + 2) ushr 4
            val cupx = u16(tbl, st + 4) and 0xF
            // The style name follows the fixed base part as a 16-bit length, then UTF-16
            // characters plus a terminator. A 5-character name moves q by 2 + 12 = 14.
            var q = st + cbBase
            if (q + 2 > p) { styles += Std(sgc, base, ByteArray(0), ByteArray(0)); continue }
            val nameLen = u16(tbl, q); q += 2 + (nameLen + 1) * 2
            var papx = ByteArray(0); var chpx = ByteArray(0)
            for (u in 0 until cupx) {
                if (q % 2 == 1) { }
                if (q + 2 > p) break
                val cbu = u16(tbl, q); q += 2
                val bytes = tbl.copyOfRange(q, minOf(q + cbu, tbl.size))
                // For kind 1, the first group holds paragraph properties behind a 2-byte style
                // index, which is dropped, and the second group holds run properties. For kind 2,
                // the first group holds run properties.
                if (sgc == 1 && u == 0) papx = if (bytes.size >= 2) bytes.copyOfRange(2, bytes.size) else ByteArray(0)
                else if (sgc == 1 && u == 1 || sgc == 2 && u == 0) chpx = bytes
                q += cbu
                // Groups are padded to an even length.
                if (cbu % 2 == 1) q++
            }
            styles += Std(sgc, base, papx, chpx)
        }
    }

    /**
     * Resolved properties, memoized per style index. They are filled on first request and reused
     * for the rest of the parse.
     */
    private val resolvedP = mutableMapOf<Int, ParaProps>()
    private val resolvedR = mutableMapOf<Int, RunProps>()

    private fun styleP(istd: Int, depth: Int = 0): ParaProps = resolvedP.getOrPut(istd) {
        val s = styles.getOrNull(istd) ?: return@getOrPut ParaProps()
        // The base style is resolved first and this style's sprms are applied over it. The
        // self-reference check and the depth limit of 15 stop cycles.
        val b = if (s.base != 0x0FFF && s.base != istd && depth < 15) styleP(s.base, depth + 1) else ParaProps()
        applyPap(s.papx, b).p
    }

    private fun styleR(istd: Int, depth: Int = 0): RunProps = resolvedR.getOrPut(istd) {
        // Run properties default to a 10 pt size when a style slot is empty or has no base.
        val s = styles.getOrNull(istd) ?: return@getOrPut RunProps(size = 10f)
        val b = if (s.base != 0x0FFF && s.base != istd && depth < 15) styleR(s.base, depth + 1) else RunProps(size = 10f)
        applyChp(s.chpx, b)
    }

    // ---- Lists ----
    private class Lvl(val start: Int, val nfc: Int, val text: String)
    private val lists = HashMap<Int, List<Lvl>>()     // lsid -> levels
    private val lfoLsid = mutableListOf<Int>()         // ilfo (1-based) -> lsid
    /**
     * Per-list counters for nine levels. They persist for the whole parse, so numbering continues
     * across paragraphs, tables and sections.
     */
    private val listCounters = HashMap<Int, IntArray>()

    /**
     * Pair 73 holds a 16-bit list count and 28-byte list records, in which bit 0 of byte 26 marks
     * a one-level list. The level records for all lists follow consecutively in list order. Pair
     * 74 holds a 32-bit count of 16-byte override records that start with the list id.
     */
    private fun loadLists() {
        val f = fc(73); val l = lcb(73)
        if (f > 0 && l > 2 && f + l <= tbl.size) {
            // The count is clamped to the number of records that fit in the table.
            val n = s16(tbl, f).coerceIn(0, (l - 2) / 28)
            val lstf = (0 until n).map { i -> u32(tbl, f + 2 + i * 28) to (tbl[f + 2 + i * 28 + 26].toInt() and 1 != 0) }
            var p = f + 2 + n * 28
            for ((lsid, simple) in lstf) {
                val lv = mutableListOf<Lvl>()
                val cnt = if (simple) 1 else 9
                for (i in 0 until cnt) {
                    if (p + 28 > tbl.size) break
                    // Each level record stores its start number at byte 0, its number format at
                    // byte 4, and the sizes of two trailing property groups at bytes 24 and 25.
                    // Both groups are skipped.
                    val start = u32(tbl, p); val nfc = tbl[p + 4].toInt() and 0xFF
                    val cbChpx = tbl[p + 24].toInt() and 0xFF; val cbPapx = tbl[p + 25].toInt() and 0xFF
                    p += 28 + cbPapx + cbChpx
                    if (p + 2 > tbl.size) break
                    // The level text is a 16-bit count of UTF-16 units, clamped to what the stream
                    // still holds.
                    val cch = minOf(u16(tbl, p), (tbl.size - p - 2) / 2); p += 2
                    val sb = StringBuilder()
                    for (k in 0 until cch) sb.append(u16(tbl, p + k * 2).toChar())
                    p += cch * 2
                    lv += Lvl(start, nfc, sb.toString())
                }
                lists[lsid] = lv
            }
        }
        val f2 = fc(74); val l2 = lcb(74)
        if (f2 > 0 && l2 > 4 && f2 + l2 <= tbl.size) {
            val n = u32(tbl, f2).coerceIn(0, (l2 - 4) / 16)
            // ilfo 1 therefore maps to index 0.
            for (i in 0 until n) lfoLsid += u32(tbl, f2 + 4 + i * 16)
        }
    }

    /**
     * Converts a stored number-format code to the format name passed to formatNumber, with unknown
     * codes treated as decimal.
     */
    private fun nfcName(n: Int) = when (n) {
        0 -> "decimal"; 1 -> "upperRoman"; 2 -> "lowerRoman"; 3 -> "upperLetter"; 4 -> "lowerLetter"
        22 -> "decimalZero"; 18 -> "decimalEnclosedCircle"; 23 -> "bullet"; 255 -> "none"
        24 -> "ganada"; 25 -> "chosung"; else -> "decimal"
    }

    /**
     * Builds the label for one list paragraph, or returns null when the override, the list or its
     * levels are missing. A level beyond the list's levels falls back to the first level.
     */
    private fun listLabel(ilfo: Int, ilvl: Int): String? {
        val lsid = lfoLsid.getOrNull(ilfo - 1) ?: return null
        val lv = lists[lsid] ?: return null
        val level = lv.getOrNull(ilvl) ?: lv.firstOrNull() ?: return null
        // Format 23 returns the level text as is, without advancing any counter. It returns an
        // empty string when the text is empty, starts with U+F0B7 or U+00B7, or starts in the
        // range U+F000–U+F0FF.
        if (level.nfc == 23) return level.text.takeIf { it.isNotEmpty() && it[0] != '\uF0B7' && it[0] != '\u00B7' }?.let { if (it[0] in '\uF000'..'\uF0FF') "" else it } ?: ""
        // Counters start at start − 1, so the first increment yields the start number.
        val c = listCounters.getOrPut(lsid) { IntArray(9) { i -> (lv.getOrNull(i)?.start ?: 1) - 1 } }
        // This level is incremented and every deeper level is reset, so a new item at level 0
        // restarts the sub-numbering below it.
        c[ilvl.coerceIn(0, 8)]++
        for (k in ilvl + 1 until 9) c[k] = (lv.getOrNull(k)?.start ?: 1) - 1
        val sb = StringBuilder()
        for (ch in level.text) {
            if (ch.code < 9) sb.append(formatNumber(maxOf(c[ch.code], lv.getOrNull(ch.code)?.start ?: 1), nfcName(lv.getOrNull(ch.code)?.nfc ?: 0)))
            else sb.append(ch)
        }
        return sb.toString()
    }

    // ---- Sections ----
    private fun sections(): List<Pair<Int, PageSetup>> {
        // The section table at pair 6 holds n + 1 positions and n 12-byte descriptors, which is
        // 16n + 4 bytes. Each descriptor holds at byte 2 the wd offset of a count-prefixed sprm
        // list.
        val f = fc(6); val l = lcb(6)
        val out = mutableListOf<Pair<Int, PageSetup>>()
        if (f > 0 && l >= 16 && f + l <= tbl.size) {
            val n = (l - 4) / 16
            for (i in 0 until n) {
                val cpEnd = u32(tbl, f + (i + 1) * 4)
                val sed = f + (n + 1) * 4 + i * 12
                val fcSepx = u32(tbl, sed + 2)
                // Page size and margins in points, used when a section has no sprm list or lacks a
                // given sprm.
                var w = 612f; var h = 792f; var lm = 90f; var rm = 90f; var tm = 72f; var bm = 72f; var hd = 36f; var fd = 36f
                if (fcSepx > 0 && fcSepx + 2 < wd.size) {
                    val cb = s16(wd, fcSepx)
                    val g = wd.copyOfRange(fcSepx + 2, minOf(fcSepx + 2 + cb.coerceAtLeast(0), wd.size))
                    sprms(g) { s, o, _ ->
                        when (s) {
                            // Twips are converted to points, so 12240 gives 612.
                            0xB01F -> w = u16(g, o) / 20f
                            0xB020 -> h = u16(g, o) / 20f
                            0xB021 -> lm = u16(g, o) / 20f
                            0xB022 -> rm = u16(g, o) / 20f
                            // Top and bottom margins are signed, and only their magnitude is used.
                            0x9023 -> tm = kotlin.math.abs(s16(g, o)) / 20f
                            0x9024 -> bm = kotlin.math.abs(s16(g, o)) / 20f
                            0xB017 -> hd = u16(g, o) / 20f
                            0xB018 -> fd = u16(g, o) / 20f
                            // A positive value of this sprm only adds a warning.
                            0x500B -> if (u16(g, o) > 0) warnings += DocWarning.PARTIAL_FORMAT
                        }
                    }
                }
                // Each pair is the section's end position, capped at the end of the main text,
                // together with its page setup.
                out += cpEnd.coerceAtMost(ccpText) to PageSetup(w, h, tm, bm, lm, rm, hd, fd)
            }
            // A table with no usable entries still yields one section covering all the main text.
            return out.ifEmpty { listOf(ccpText to PageSetup()) }
        }
        return listOf(ccpText to PageSetup())
    }

    fun parse(): List<Section> {
        // The spans, styles and lists must be loaded before range() runs, because find(), styleP()
        // and listLabel() read them.
        loadFkps(); loadStyles(); loadLists()
        // footnote text cp ranges
        val f = fc(3); val l = lcb(3)
        // Footnote text positions at pair 3 are relative to the footnote story, hence the ccpText
        // shift. With l = 16, n = 3, and two ranges are built from the first three positions.
        if (f > 0 && l >= 8 && f + l <= tbl.size) {
            val n = (l - 4) / 4
            noteTexts = (0 until n - 1).map { i -> (ccpText + u32(tbl, f + i * 4)) to (ccpText + u32(tbl, f + (i + 1) * 4)) }
        }
        val secs = sections()
        val (header, footer) = headersFooters()
        val out = mutableListOf<Section>()
        var cp = 0
        for ((i, s) in secs.withIndex()) {
            // The last section always runs to the end of the main text, whatever its table entry
            // says.
            val end = if (i == secs.size - 1) ccpText else s.first
            val blocks = range(cp, end)
            // Footnotes gathered while this section was walked are copied into it and then
            // cleared. The same header and footer go to every section.
            out += Section(s.second, blocks, header, footer, ArrayList(usedNotes))
            usedNotes.clear()
            // Sections after the end of the main text are not produced.
            cp = end; if (cp >= ccpText) break
        }
        return out
    }

    /**
     * Pair 11 lists story start positions relative to the header story, which follows the main
     * text and footnotes. The stories at indices 7 and 9 are returned as the header and footer,
     * each without trailing blank paragraphs.
     */
    private fun headersFooters(): Pair<List<Block>, List<Block>> {
        val f = fc(11); val l = lcb(11)
        if (ccpHdd <= 0 || f <= 0 || l < 8 || f + l > tbl.size) return emptyList<Block>() to emptyList()
        val n = l / 4
        fun story(k: Int): List<Block> {
            // A story needs both its own start position and the next one; an index past the table
            // gives an empty list.
            if (k + 1 >= n) return emptyList()
            val a = u32(tbl, f + k * 4); val b = u32(tbl, f + (k + 1) * 4)
            if (b <= a) return emptyList()
            return range(ccpText + ccpFtn + a, ccpText + ccpFtn + b)
                .dropLastWhile { it is Block.Paragraph && it.inlines.all { i -> i is Inline.Text && i.text.isBlank() } }
        }
        return story(7) to story(9)
    }

    /**
     * Counts footnote references over the whole parse, giving the marks "1", "2", … in order of
     * appearance.
     */
    private var noteIdx = 0
    private var noteTexts: List<Pair<Int, Int>> = emptyList()

    // ---- Body parsing ----
    private val usedNotes = mutableListOf<Pair<String, List<Block>>>()

    /**
     * Builds blocks for the characters in [cp0, cp1). It is used for section bodies, header and
     * footer stories, and footnote texts.
     */
    private fun range(cp0: Int, cp1: Int): List<Block> {
        val out = mutableListOf<Block>()
        val cur = mutableListOf<Inline>()
        // sb collects consecutive characters that share sbProps. flushRun turns them into one Text
        // inline whenever the properties change or a non-text inline follows.
        val sb = StringBuilder(); var sbProps: RunProps? = null

        fun flushRun() {
            if (sb.isNotEmpty()) {
                cur += Inline.Text(sb.toString(), (sbProps ?: RunProps(size = 10f)).toStyle())
                sb.clear()
            }
        }

        // fields
        var fieldDepth = 0
        // Parallel stacks, one entry per open field. fieldShowing is false while the instruction
        // is being read and becomes true after the separator.
        val fieldInstr = mutableListOf<StringBuilder>(); val fieldShowing = mutableListOf<Boolean>()

        // table state: stack by nesting level
        class TableBuilder { val rows = mutableListOf<Pair<List<TableCell>, ByteArray?>>(); var cells = mutableListOf<TableCell>(); var cellBlocks = mutableListOf<Block>() }
        // stack[k] is the table open at nesting level k + 1.
        val stack = mutableListOf<TableBuilder>()

        // A paragraph's properties are its style's, with the span found at the mark's offset
        // applied over them.
        fun papAt(fcv: Int): Pap {
            val sp = find(papx, fcv)
            val istd = sp?.istd ?: 0
            return applyPap(sp?.grpprl ?: ByteArray(0), styleP(istd))
        }
        fun istdAt(fcv: Int) = find(papx, fcv)?.istd ?: 0

        // Any pending cell and row are added, with no row definition, before the table is built. A
        // nested table becomes a block in its parent's current cell.
        fun closeTop() {
            val tb = stack.removeAt(stack.size - 1)
            if (tb.cellBlocks.isNotEmpty() || tb.cells.isNotEmpty()) {
                if (tb.cellBlocks.isNotEmpty()) tb.cells.add(TableCell(tb.cellBlocks.toList(), tb.cells.size))
                tb.rows.add(tb.cells to null)
            }
            val t = buildTable(tb.rows)
            if (stack.isEmpty()) out += t else { stack.last().cellBlocks += t }
        }

        fun closeTo(level: Int) {
            while (stack.size > level) closeTop()
        }

        // Ends the paragraph whose mark is at markFc, adding its list label, and files the
        // paragraph at the top level or into the table at its nesting depth.
        fun endParagraph(markFc: Int, cellMark: Boolean) {
            flushRun()
            val pap = papAt(markFc)
            // prepend list label
            val ilfo = pap.p.numId?.toIntOrNull() ?: 0
            if (ilfo > 0 && cur.isNotEmpty()) {
                listLabel(ilfo, pap.p.ilvl ?: 0)?.let { lab ->
                    if (lab.isNotEmpty()) { cur.add(0, Inline.Tab); cur.add(0, Inline.Text(lab, styleR(istdAt(markFc)).toStyle())) }
                }
            }
            // An empty paragraph still gets one empty Text, styled by its paragraph style, so it
            // keeps a line.
            val para = Block.Paragraph(cur.ifEmpty { listOf(Inline.Text("", styleR(istdAt(markFc)).toStyle())) }.toMutableList(), pap.p.toStyle())
            cur.clear()
            // Level 0 is outside any table. A table paragraph without a depth counts as level 1,
            // and itap = 2 uses stack[1].
            val level = if (!pap.inTable && !cellMark) 0 else maxOf(1, pap.itap)
            if (level == 0) { closeTo(0); out += para; return }
            // Returning to a shallower level first closes every deeper table.
            closeTo(level)
            while (stack.size < level) stack += TableBuilder()
            val tb = stack[level - 1]
            val rowEnd = if (level == 1) pap.ttp else pap.innerTtp
            val cellEnd = if (level == 1) cellMark else pap.innerCell
            // A row-end paragraph's own text is not kept. Its row definition is attached to the
            // finished row.
            if (rowEnd) {
                tb.rows += tb.cells to pap.tdef
                tb.cells = mutableListOf(); tb.cellBlocks = mutableListOf()
            } else if (cellEnd) {
                tb.cellBlocks += para
                tb.cells += TableCell(tb.cellBlocks.toList(), tb.cells.size); tb.cellBlocks = mutableListOf()
            } else {
                tb.cellBlocks += para
            }
        }

        // A paragraph's style is that of its mark: the file offsets of the marks, in order.
        fun isMark(ch: Char) = ch.code == 13 || ch.code == 7 || ch.code == 12
        // Because each mark follows its paragraph's text, this first pass collects the mark
        // offsets. The second pass can then style every character with the paragraph style of the
        // paragraph it ends in.
        val marks = ArrayList<Int>()
        chars(cp0, cp1) { ch, fcv -> if (isMark(ch)) marks += fcv }
        var mark = 0
        var lastFc = 0
        var count = 0
        chars(cp0, cp1) { ch, fcv ->
            if ((++count % 4096) == 0) cancel.check()
            lastFc = fcv
            val sp = find(chpx, fcv)
            val grpprl = sp?.grpprl ?: ByteArray(0)
            // Characters after the last mark use their own offset to find a style.
            val props = applyChp(grpprl, styleR(istdAt(marks.getOrElse(mark) { fcv })))
            if (isMark(ch)) mark++
            when {
                // 0x13 opens a field, 0x14 separates its instruction from its result and 0x15
                // closes it.
                ch.code == 0x13 -> { flushRun(); fieldDepth++; fieldInstr += StringBuilder(); fieldShowing += false; return@chars }
                ch.code == 0x14 && fieldDepth > 0 -> {
                    flushRun()
                    // An instruction such as " page \* MERGEFORMAT " becomes "PAGE \*
                    // MERGEFORMAT", which matches PAGE.
                    val ins = fieldInstr.last().toString().trim().uppercase()
                    fieldShowing[fieldShowing.size - 1] = true
                    when {
                        // Page-number and page-count fields become Field inlines, and showing is
                        // turned back off so their stored result text is dropped. Other fields
                        // show their result characters as ordinary text.
                        ins.startsWith("PAGE") -> { cur += Inline.Field(FieldKind.PAGE_NUMBER, props.toStyle()); fieldShowing[fieldShowing.size - 1] = false }
                        ins.startsWith("NUMPAGES") -> { cur += Inline.Field(FieldKind.TOTAL_PAGES, props.toStyle()); fieldShowing[fieldShowing.size - 1] = false }
                        // other fields: keep result content
                    }
                    return@chars
                }
                ch.code == 0x15 && fieldDepth > 0 -> {
                    flushRun(); fieldDepth--; fieldInstr.removeAt(fieldInstr.size - 1); fieldShowing.removeAt(fieldShowing.size - 1)
                    return@chars
                }
                // While a field is not showing, printable characters go into its instruction and
                // nothing is emitted.
                fieldDepth > 0 && !fieldShowing.last() -> {
                    if (ch.code >= 0x20) fieldInstr.last().append(ch)
                    return@chars
                }
            }
            // Hidden text is dropped, but its paragraph and cell marks still end paragraphs.
            if (props.hidden == true && ch.code != 13 && ch.code != 7) return@chars
            when (ch.code) {
                13 -> endParagraph(fcv, false)
                7 -> endParagraph(fcv, true)
                // The section's own closing mark ends the paragraph; the next section starts the page.
                12 -> { endParagraph(fcv, false); if (count < cp1 - cp0) out += Block.PageBreak }
                9 -> { flushRun(); cur += Inline.Tab }
                11 -> { flushRun(); cur += Inline.LineBreak }
                1 -> { // picture / OLE
                    flushRun()
                    picture(sp?.grpprl)?.let { cur += it }
                }
                2 -> { // footnote ref
                    flushRun()
                    // References are followed only when the range starts in the main text, so a
                    // footnote text walked recursively does not process references of its own.
                    if (cp0 < ccpText) {
                        val nt = noteTexts.getOrNull(noteIdx++)
                        val mark = noteIdx.toString()
                        cur += Inline.NoteRef(mark, props.toStyle())
                        if (nt != null) {
                            // The note text is parsed by a recursive call, and its blank
                            // paragraphs are dropped.
                            val blocks = range(nt.first, nt.second).filterNot { it is Block.Paragraph && it.inlines.all { i -> i is Inline.Text && i.text.isBlank() } }
                            usedNotes += mark to blocks
                            warnings += DocWarning.FOOTNOTES_AT_END
                        }
                    }
                }
                8 -> { flushRun(); cur += Inline.Placeholder("", 60f, 30f); warnings += DocWarning.UNSUPPORTED_OBJECTS }
                4, 5, 3, 31 -> {}
                else -> {
                    // Code 0x1E is emitted as a plain hyphen within the current run.
                    if (ch.code == 0x1E) { if (sbProps != props) flushRun(); sbProps = props; sb.append('-') ; return@chars }
                    // Any other control character is dropped.
                    if (ch.code < 32 && ch != '\u00A0') return@chars
                    if (sbProps != props) flushRun()
                    sbProps = props; sb.append(ch)
                }
            }
        }
        // Tables still open at the end are closed. Inlines left without a final mark become a
        // paragraph with the default style.
        flushRun(); closeTo(0)
        if (cur.isNotEmpty()) { out += Block.Paragraph(cur.toMutableList(), ParaStyle.DEFAULT); cur.clear() }
        return out
    }

    /**
     * Each row definition holds a cell count in byte 0, then count + 1 signed 16-bit cell
     * boundaries in twips, then a 20-byte descriptor per cell. The column grid is the sorted union
     * of all rows' boundaries.
     */
    private fun buildTable(rows: List<Pair<List<TableCell>, ByteArray?>>): Block.Table {
        // Grid columns from the TDEF boundaries of all rows
        val grid = mutableListOf<Float>()
        val allBounds = rows.mapNotNull { (_, td) -> td?.takeIf { it.size >= 3 }?.let { tdef ->
            val n = minOf(tdef[0].toInt() and 0xFF, (tdef.size - 3) / 2); (0..n).map { s16(tdef, 1 + it * 2) } } }
        val bounds = allBounds.flatten().toSortedSet().toList()
        // Column widths are the gaps between neighbouring boundaries. Boundaries 0, 1440 and 4320
        // give widths of 72 pt and 144 pt.
        if (bounds.size >= 2) for (i in 0 until bounds.size - 1) grid += (bounds[i + 1] - bounds[i]) / 20f

        val outRows = mutableListOf<MutableList<TableCell>>()
        val vOrigin = HashMap<Int, Pair<Int, Int>>() // column -> (rowIdx, cellIdx) where a vertical merge started
        for ((ri, pair) in rows.withIndex()) {
            val (cells, rowTdef) = pair
            val td = rowTdef?.takeIf { it.size >= 3 }
            // A row without a definition keeps its cells in order, with no grid placement or
            // merging.
            val n = if (td != null) minOf(td[0].toInt() and 0xFF, (td.size - 3) / 2) else cells.size
            val centers = td?.let { t -> (0..n).map { s16(t, 1 + it * 2) } }
            val tcBase = 1 + (n + 1) * 2
            val row = mutableListOf<TableCell>()
            for ((ci, c) in cells.withIndex()) {
                if (ci >= n && td != null) break
                var col = ci
                var span = 1
                var vMerge = 0 // 0 none, 1 restart, 2 continue
                var hMerged = false
                if (td != null && centers != null && bounds.size >= 2) {
                    // A cell's column is the grid index of its left boundary, and its span reaches
                    // its right boundary. Bounds [0, 4320] on the grid [0, 1440, 4320] give column
                    // 0 and span 2.
                    col = bounds.indexOf(centers[ci]).coerceAtLeast(0)
                    span = (bounds.indexOf(centers[ci + 1]) - col).coerceAtLeast(1)
                    val tcOff = tcBase + ci * 20
                    if (tcOff + 2 <= td.size) {
                        // In the cell flags, bit 0x02 merges the cell into the previous one. Bit
                        // 0x20 marks vertical merging, and 0x40 with it starts a new merge.
                        val fl = u16(td, tcOff)
                        if (fl and 2 != 0) hMerged = true
                        if (fl and 0x20 != 0) vMerge = if (fl and 0x40 != 0) 1 else 2
                    }
                }
                when {
                    // The merged cell's span and non-blank content are added to the cell before
                    // it.
                    hMerged && row.isNotEmpty() -> {
                        val last = row.removeAt(row.size - 1)
                        row += last.copy(colSpan = last.colSpan + span, blocks = last.blocks + c.blocks.filterNot { it is Block.Paragraph && it.inlines.all { i -> i is Inline.Text && i.text.isBlank() } })
                    }
                    // A continuation cell is not emitted, and the cell where the merge started
                    // grows by one row.
                    vMerge == 2 && vOrigin[col] != null -> {
                        val (r0, i0) = vOrigin[col]!!
                        val o = outRows[r0][i0]; outRows[r0][i0] = o.copy(rowSpan = o.rowSpan + 1)
                    }
                    else -> {
                        // Any cell that does not continue a merge clears the merge origin for its
                        // column.
                        if (vMerge == 1) vOrigin[col] = ri to row.size else vOrigin.remove(col)
                        row += c.copy(col = col, colSpan = span, paddingPt = 3f)
                    }
                }
            }
            outRows += row
        }
        return Block.Table(outRows.map { TableRow(it) }, grid)
    }

    // ---- Pictures ----
    private var picNo = 0

    /**
     * The picture's location in the data stream comes from the run's sprms. Any picture that
     * cannot be found or decoded becomes a sized placeholder and adds UNSUPPORTED_OBJECTS.
     */
    private fun picture(grpprl: ByteArray?): Inline? {
        if (grpprl == null) return null
        var loc = -1; var isOle = false
        sprms(grpprl) { s, o, _ -> if (s == 0x6A03) loc = u32(grpprl, o); if (s == 0x080A) isOle = grpprl[o].toInt() != 0 }
        val d = dataStream
        if (loc < 0 || d == null || loc + 68 > d.size) { warnings += DocWarning.UNSUPPORTED_OBJECTS; return Inline.Placeholder("", 60f, 40f) }
        // The picture header holds the record's total length, the header size and a mode value at
        // byte 6.
        val lcbPic = u32(d, loc); val cbHeader = u16(d, loc + 4); val mm = s16(d, loc + 6)
        val dxaGoal = s16(d, loc + 28); val dyaGoal = s16(d, loc + 30)
        val mx = u16(d, loc + 32).let { if (it == 0) 1000 else it }
        val my = u16(d, loc + 34).let { if (it == 0) 1000 else it }
        // The goal size in twips is scaled by per-mille factors, where 0 counts as 1000. dxaGoal =
        // 2880 with mx = 500 gives 72 pt.
        val w = dxaGoal / 20f * mx / 1000f; val h = dyaGoal / 20f * my / 1000f
        var p = loc + cbHeader
        // In mode 0x66, a length-prefixed name follows the header and is skipped.
        if (mm == 0x66) p += 1 + (d.getOrNull(p)?.toInt()?.and(0xFF) ?: 0)
        val end = minOf(loc + lcbPic, d.size)
        val blip = findBlip(d, p, end)
        if (blip == null) { warnings += DocWarning.UNSUPPORTED_OBJECTS; return Inline.Placeholder(if (isOle) "" else "", w.coerceAtLeast(30f), h.coerceAtLeast(20f)) }
        val id = "docpic${picNo++}"; images[id] = blip
        return Inline.Image(id, w, h)
    }

    /**
     * Walks records with 8-byte headers (version and instance, type, length) between start and
     * end. It descends into containers and returns the image payload of the first image record it
     * meets.
     */
    private fun findBlip(d: ByteArray, start: Int, end: Int): ByteArray? {
        var p = start
        var guard = 0
        // guard caps the walk at 10000 records.
        while (p + 8 <= end && guard++ < 10000) {
            val verInst = u16(d, p); val type = u16(d, p + 2); val len = u32(d, p + 4)
            val ver = verInst and 0xF; val inst = verInst ushr 4
            val body = p + 8
            // Stops when a record claims more bytes than the range can hold.
            if (len < 0 || body + len > end + 8) return null
            if (ver == 0xF) { p = body; continue } // container
            if (type == 0xF007) { // FBSE
                // The name length sits at byte 33 of a fixed 36-byte body, and the walk continues
                // with the record that follows the name.
                val cbName = d.getOrNull(body + 33)?.toInt()?.and(0xFF) ?: 0
                p = body + 36 + cbName; continue
            }
            if (type == 0xF01D || type == 0xF01E || type == 0xF02A) {
                // skip the UID (doubled for some instances) and the tag byte
                val uidLen = if (type == 0xF01E && inst == 0x6E1 || type == 0xF01D && (inst == 0x46B || inst == 0x6E3)) 32 else 16
                // The payload runs from after the UID and tag byte to the end of the record,
                // clipped to the stream.
                val s = body + uidLen + 1; val e = minOf(body + len, d.size)
                return if (s < e) d.copyOfRange(s, e) else null
            }
            if (type in 0xF018..0xF117) { p = body + len; continue } // BSE etc.
            p = body + len
        }
        // fallback: PNG/JPEG signature scan
        for (i in start until end - 8) {
            if (d[i] == 0x89.toByte() && d[i + 1] == 0x50.toByte() && d[i + 2] == 0x4E.toByte() && d[i + 3] == 0x47.toByte()) return d.copyOfRange(i, end)
            if (d[i] == 0xFF.toByte() && d[i + 1] == 0xD8.toByte() && d[i + 2] == 0xFF.toByte()) return d.copyOfRange(i, end)
        }
        return null
    }
}

/** Windows-1252 characters for the bytes 0x80-0x9F; the five undefined ones are U+FFFD. */
internal val CP1252_HI =
    "\u20AC\uFFFD\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\uFFFD\u017D\uFFFD" +
    "\uFFFD\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\uFFFD\u017E\u0178"
