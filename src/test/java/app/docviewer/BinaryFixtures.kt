/*
 * Test helpers that build small binary documents in memory. Le writes the little-endian fields,
 * and cfb packs named streams into one compound file through CfbFile. The HWP 5, Word 97 and BIFF8
 * builders assemble their records with Le and hand the streams to cfb. In the Word and Excel
 * builders, offsets are computed from the sizes of the pieces as they are concatenated, so
 * changing one record's length shifts the later pointers with it.
 */
package app.docviewer

import app.docviewer.edit.cfb.CfbFile
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

/** Little-endian byte writer for the binary fixtures. */
internal class Le {
    private val out = ByteArrayOutputStream()
    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so u16 and u32 build up from single
     * bytes.
     */
    fun u8(v: Int) = apply { out.write(v) }
    fun u16(v: Int) = u8(v).u8(v shr 8)
    fun u32(v: Int) = u16(v).u16(v ushr 16)
    /**
     * Writes the IEEE 754 bits lowest byte first.
     */
    fun f64(v: Double) = apply { val b = v.toBits(); for (i in 0 until 8) u8((b ushr (i * 8)).toInt()) }
    fun raw(b: ByteArray) = apply { out.write(b) }
    fun done(): ByteArray = out.toByteArray()
}

/**
 * Overwrites four bytes at i in little-endian order; b needs room up to i + 4.
 */
private fun put32(b: ByteArray, i: Int, v: Int) = Le().u32(v).done().copyInto(b, i)

/** A compound file holding the given streams by path ("BodyText/Section0"); storages are made on the way. */
internal fun cfb(vararg streams: Pair<String, ByteArray>): ByteArray {
    // Node types follow the compound file directory: 5 for the root, 1 for storages and 2 for
    // streams.
    val root = CfbFile.Node("Root Entry", 5)
    for ((path, data) in streams) {
        var dir = root
        val names = path.split('/')
        // An existing storage with the same exact name is reused, so "A/x" and "A/y" share storage
        // A.
        for (n in names.dropLast(1)) dir = dir.children.firstOrNull { it.name == n } ?: CfbFile.Node(n, 1).also { dir.children += it }
        dir.children += CfbFile.Node(names.last(), 2, data)
    }
    // The Node constructor of CfbFile is reached by reflection with access checks turned off.
    val ctor = CfbFile::class.java.getDeclaredConstructor(CfbFile.Node::class.java).apply { isAccessible = true }
    return ctor.newInstance(root).toBytes()
}

// ── HWP 5 ──

private fun hwpRec(tag: Int, level: Int, data: ByteArray) = Le().u32(tag or (level shl 10) or (data.size shl 20)).raw(data).done()

/** CHAR_SHAPE of 10 pt, 100 % width, black on no shade; bold when [bold]. */
private fun hwpCharShape(bold: Boolean) = ByteArray(72).also { d ->
    for (i in 0..6) { d[14 + i] = 100; d[28 + i] = 100 }
    // Offsets are fixed positions in the 72-byte body; 1000 at 42 gives the 10 pt size and value 2
    // at 46 sets bold.
    put32(d, 42, 1000); put32(d, 46, if (bold) 2 else 0); put32(d, 60, 0xFFFFFF)
}

private fun deflate(b: ByteArray): ByteArray {
    // With nowrap set to true, the output is raw deflate, with no zlib header or checksum.
    val d = Deflater(Deflater.DEFAULT_COMPRESSION, true).apply { setInput(b); finish() }
    val out = ByteArrayOutputStream(); val buf = ByteArray(4096)
    // Drains the output in 4096-byte chunks until the deflater reports that it has finished.
    while (!d.finished()) out.write(buf, 0, d.deflate(buf))
    // end releases the deflater's native memory.
    d.end()
    return out.toByteArray()
}

/**
 * An HWP 5 file: char shape 0 plain, 1 bold; one paragraph per entry of [paras], each
 * its text and its (position, char shape) runs. [props] is the FileHeader properties word (bit 0: compressed).
 */
internal fun hwp(vararg paras: Pair<String, List<Pair<Int, Int>>>, props: Int = 1): ByteArray {
    // 256-byte FileHeader with the signature at 0, the version word at 32 and props at 36; the
    // rest is zero.
    val header = ByteArray(256).also { "HWP Document File".toByteArray().copyInto(it); put32(it, 32, 0x05000300); put32(it, 36, props) }
    // The two tag-21 records become char shapes 0 and 1 in this order. hwpRec puts the tag in the
    // low 10 bits, the level from bit 10 and the body size from bit 20, so a 72-byte level-0
    // record starts with 21 or (72 shl 20).
    val docInfo = hwpRec(21, 0, hwpCharShape(false)) + hwpRec(21, 0, hwpCharShape(true))
    val body = Le()
    paras.forEachIndexed { i, (text, runs) ->
        val last = if (i == paras.lastIndex) 0x80000000.toInt() else 0
        // The first word counts the text's characters plus the closing CR; the run count is the
        // u16 at body offset 12.
        body.raw(hwpRec(66, 0, Le().u32((text.length + 1) or last).u32(0).u16(0).u8(0).u8(0).u16(runs.size).u16(0).u16(0).u32(0).done()))
        // The text record holds the text as UTF-16LE with CR appended; the next record holds each
        // run as a (position, char shape) pair.
        body.raw(hwpRec(67, 1, (text + "\r").toByteArray(Charsets.UTF_16LE)))
        body.raw(hwpRec(68, 1, Le().apply { for ((p, id) in runs) u32(p).u32(id) }.done()))
    }
    // Only DocInfo and the section stream are compressed; FileHeader always stays plain.
    val pack = { b: ByteArray -> if (props and 1 != 0) deflate(b) else b }
    return cfb("FileHeader" to header, "DocInfo" to pack(docInfo), "BodyText/Section0" to pack(body.done()))
}

// ── Word 97 ──

/** A CHPX or PAPX FKP page whose run k spans fc bounds[k]..bounds[k+1] with grpprl k (null = none; a PAPX's starts with its istd). */
private fun fkp(bounds: List<Int>, grpprls: List<ByteArray?>, para: Boolean): ByteArray {
    val b = ByteArray(512); val n = grpprls.size
    // The fc bounds come first; bounds must have exactly one more entry than grpprls.
    bounds.forEachIndexed { i, f -> put32(b, i * 4, f) }
    // Bodies are packed downward from the end of the page, below the count byte at 511.
    var top = 511
    grpprls.forEachIndexed { k, g ->
        if (g == null) return@forEachIndexed
        // PAPX counts words and holds 2 * cb - 1 bytes, so its istd + grpprl is padded to odd.
        val body = if (!para || g.size % 2 == 1) g else g + byteArrayOf(0)
        // Reserves a length byte plus the body and rounds down to an even offset: top 511 and a
        // 3-byte body give (511 - 4) and -2 = 506.
        top = (top - 1 - body.size) and 1.inv()
        // A PAPX length counts words, so a 3-byte body stores 2 (2 * 2 - 1 = 3); a CHPX stores its
        // byte count.
        b[top] = (if (para) (body.size + 1) / 2 else body.size).toByte()
        body.copyInto(b, top + 1)
        // Run k's offset byte follows the bounds, 13 bytes apart for a PAPX and 1 byte apart for a
        // CHPX, and holds top / 2. A null grpprl leaves it 0.
        b[(n + 1) * 4 + if (para) k * 13 else k] = (top / 2).toByte()
    }
    // The last byte of the page holds the run count.
    b[511] = n.toByte()
    return b
}

/** sprmCFBold on, a CHPX grpprl for [doc]. */
internal val BOLD_CHPX = byteArrayOf(0x35, 0x08, 1)

/**
 * A Word 97 .doc (1Table) whose paragraphs sit in one 8-bit windows-1252 piece, each ending in CR,
 * or in a section mark where its index is in [sects]; [chpx] and [papx] give a grpprl by paragraph
 * index, and the paragraphs in [heading] have style 1 "My Heading", bold 14 pt.
 */
internal fun doc(
    paras: List<String>, chpx: Map<Int, ByteArray> = emptyMap(), papx: Map<Int, ByteArray> = emptyMap(),
    sects: Set<Int> = emptySet(), heading: Set<Int> = emptySet(),
): ByteArray {
    // The text starts at byte 1024 of the WordDocument stream.
    val fcText = 1024
    // One byte per character, so character positions and fc offsets advance together.
    val text = paras.withIndex().joinToString("") { (i, p) -> p + if (i in sects) "\u000C" else "\r" }.toByteArray(charset("windows-1252"))
    // Holds each paragraph's start plus the final end: "Hi" and "A" give 1024, 1027 and 1029.
    val bounds = paras.runningFold(fcText) { f, p -> f + p.length + 1 }
    // Layout: FIB from 0, text at 1024, the CHPX page at 1536 and the PAPX page at 2048.
    val wd = ByteArray(2560)
    val fib = Le().u16(0xA5EC).u16(0xC1).u16(0).u16(0x409).u16(0).u16(0x0200).raw(ByteArray(20))
        .u16(14).raw(ByteArray(28)).u16(22).u32(wd.size).u32(0).u32(0).u32(text.size).raw(ByteArray(72)).u16(93).done()
    // The FIB head, including the stream size and text length, is copied to offset 0; its fc/lcb
    // pairs are filled in below.
    fib.copyInto(wd)
    text.copyInto(wd, fcText)
    // 1536 / 512 = 3 and 2048 / 512 = 4, the page numbers written in the bin tables.
    fkp(bounds, paras.indices.map { chpx[it] }, false).copyInto(wd, 1536)
    // A PAPX starts with a two-byte istd, 1 for headings and 0 otherwise, followed by any grpprl
    // from papx; other paragraphs get no PAPX.
    fkp(bounds, paras.indices.map { i ->
        if (i in heading || i in papx) byteArrayOf(if (i in heading) 1 else 0, 0) + (papx[i] ?: ByteArray(0)) else null
    }, true).copyInto(wd, 2048)
    // One piece covering cp 0 to text.size; its fc is doubled with bit 30 set, marking 8-bit text
    // at fcText.
    val clx = Le().u8(2).u32(16).u32(0).u32(text.size).u16(0).u32((fcText * 2) or 0x40000000).u16(0).done()
    // Each bin table maps the text's whole fc range to one FKP page.
    val bteChpx = Le().u32(fcText).u32(fcText + text.size).u32(3).done()
    val btePapx = Le().u32(fcText).u32(fcText + text.size).u32(4).done()
    // The stylesheet leads the table stream as in Word files (DocParser reads an fc of 0 as absent):
    // style 0 empty, style 1 a paragraph style on no base with a PAPX and a CHPX.
    val name = "My Heading"
    val heading1 = Le().u16(0).u16(0xFFF1).u16(2).u16(0).u16(0).u16(name.length).raw(name.toByteArray(Charsets.UTF_16LE)).u16(0)
        .u16(2).u16(1).u16(7).raw(BOLD_CHPX).u16(0x4A43).u16(28).u8(0).done()
    val stsh = Le().u16(18).u16(2).u16(10).raw(ByteArray(14)).u16(0).u16(heading1.size).raw(heading1).done()
    // Section ends as cp positions: each marked paragraph's end, then the text's end. With sects
    // {0}, "Hi" and "A" give 3 and 5.
    val ends = paras.indices.filter { it in sects }.map { bounds[it + 1] - fcText } + text.size
    // The section plex holds cp 0, then each end, then one zeroed 12-byte descriptor per section.
    val sed = Le().u32(0).apply { ends.forEach { u32(it) }; raw(ByteArray(12 * ends.size)) }.done()
    // The order here sets every fc below: each piece sits at the sum of the sizes before it.
    val tbl = stsh + sed + bteChpx + btePapx + clx
    // The FIB's fc/lcb pairs start at byte 154, eight bytes each, so pair i sits at 154 + 8i.
    val fcLcb = 154
    fun fibPut(i: Int, fc: Int, lcb: Int) { put32(wd, fcLcb + i * 8, fc); put32(wd, fcLcb + i * 8 + 4, lcb) }
    // The pairs point at the stylesheet (1), the section table (6), the CHPX and PAPX bin tables
    // (12 and 13) and the clx (33).
    fibPut(1, 0, stsh.size); fibPut(6, stsh.size, sed.size); fibPut(12, stsh.size + sed.size, bteChpx.size)
    fibPut(13, stsh.size + sed.size + bteChpx.size, btePapx.size); fibPut(33, tbl.size - clx.size, clx.size)
    return cfb("WordDocument" to wd, "1Table" to tbl)
}

// ── BIFF8 ──

private fun biff(type: Int, body: ByteArray) = Le().u16(type).u16(body.size).raw(body).done()

/**
 * Row, column, XF, then the index into the shared string table.
 */
internal fun labelSst(r: Int, c: Int, xf: Int, sst: Int) = biff(0xFD, Le().u16(r).u16(c).u16(xf).u32(sst).done())
/**
 * Row, column, XF, then the value as a little-endian double.
 */
internal fun number(r: Int, c: Int, xf: Int, v: Double) = biff(0x203, Le().u16(r).u16(c).u16(xf).f64(v).done())
internal fun row(r: Int) = biff(0x208, Le().u16(r).u16(0).u16(1).u16(300).u32(0).u16(0x100).u16(15).done())
/** A DBCELL with [rows] zero offsets, for [xls] after a block's ROW and cell records. */
internal fun dbcell(rows: Int) = biff(0xD7, ByteArray(4 + 2 * rows))

/**
 * A BIFF8 workbook with one sheet "Sheet1" holding [cells] (from [labelSst], [number]); XF 0 is
 * plain, XF 1 bold with format "0.00"; [strings] is the shared string table.
 */
internal fun xls(strings: List<String>, vararg cells: ByteArray): ByteArray {
    // dt picks the substream kind: 5 for the globals and 0x10 for the worksheet, as used below.
    fun bof(dt: Int) = biff(0x809, Le().u16(0x600).u16(dt).u16(0).u16(0).u32(0).u32(0).done())
    fun font(weight: Int) = biff(0x31, Le().u16(200).u16(0).u16(8).u16(weight).u16(0).u32(0).u8(5).u8(0).raw("Arial".toByteArray()).done())
    fun xf(font: Int, fmt: Int) = biff(0xE0, Le().u16(font).u16(fmt).u16(1).u8(0x20).raw(ByteArray(13)).done())
    // Strings use the 8-bit form (flag 0), so characters outside Latin-1 become '?'.
    val sst = biff(0xFC, Le().u32(strings.size).u32(strings.size).apply { for (s in strings) u16(s.length).u8(0).raw(s.toByteArray(Charsets.ISO_8859_1)) }.done())
    // XF 1 uses font 1, the weight-700 font, with format 2.
    fun globals(sheetAt: Int) = bof(5) + font(400) + font(700) + xf(0, 0) + xf(1, 2) + sst +
        biff(0x85, Le().u32(sheetAt).u8(0).u8(0).u8(6).u8(0).raw("Sheet1".toByteArray()).done()) + biff(0x0A, ByteArray(0))
    // Row and column are read from single bytes 4 and 6, so fixtures assume values below 256.
    val rc = cells.map { (it[4].toInt() and 0xFF) to (it[6].toInt() and 0xFF) }
    // Rows span 0 to max + 1 and columns min to max + 1, ends exclusive; an empty cells list
    // throws, since maxOf needs an element.
    val dims = biff(0x200, Le().u32(0).u32(rc.maxOf { it.first } + 1).u16(rc.minOf { it.second }).u16(rc.maxOf { it.second } + 1).u16(0).done())
    val sheet = bof(0x10) + dims + cells.fold(ByteArray(0)) { a, c -> a + c } + biff(0x0A, ByteArray(0))
    // The sheet's offset is the size of the globals substream, which is the same whatever offset
    // it holds, so it is built once with 0 to measure it.
    return cfb("Workbook" to globals(globals(0).size) + sheet)
}
