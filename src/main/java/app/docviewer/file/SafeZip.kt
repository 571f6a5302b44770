/*
 * Reads a ZIP archive held in a ByteSource. The constructor finds the end-of-central-directory
 * record in the tail and follows a ZIP64 locator when a 32-bit field is saturated. It then parses
 * the central directory into a name-keyed map, skipping directory entries and rejecting unsafe
 * names. read(Entry) takes the data offset from the local header, then copies STORED data or
 * inflates DEFLATE data. The totalInflated counter lives on the instance and grows with every
 * read, so later reads get a smaller output budget.
 */
package app.docviewer.file

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.min

/**
 * Hardened ZIP reader with random access into a [ByteSource] and full control over limits.
 * Handles STORED + DEFLATE, ZIP64, and strict entry name checks.
 */
internal class SafeZip(private val src: ByteSource, private val limits: Limits, private val cancel: CancelToken?) {

    /** Map from canonical entry name -> access info. Names are forward-slash, no leading slash. */
    val entries: Map<String, Entry>
    /**
     * Sum of output sizes from read(Entry) calls on this instance. It never resets, and it is
     * subtracted from maxTotalUncompressed to give each read's budget.
     */
    private var totalInflated = 0L

    /**
     * Central-directory values after ZIP64 substitution. The sizes are as declared and are not
     * checked against the real data until read.
     */
    class Entry(
        val name: String,
        val method: Int,
        val compressedSize: Long,
        val size: Long,
        val localHeaderOffset: Long,
        val flags: Int,
        val crc: Long,
    )

    init {
        /**
         * 22 bytes is an EOCD record with an empty comment, the smallest possible archive.
         */
        if (src.size < 22) throw DocError.Corrupted("zip_too_small")
        if (src.size > limits.maxSourceBytes) throw DocError.ResourceLimit("source_too_large")

        // Locate EOCD by scanning the tail (max comment 65535 + 22).
        val tailLen = min(src.size, 22L + 0xFFFF).toInt()
        val tail = src.readFully(src.size - tailLen, tailLen)
        var eocd = -1
        /**
         * Scans backwards from the last offset where a 22-byte record fits, so the match nearest
         * the end wins. With a 10-byte comment the EOCD is found at tail.size - 32.
         */
        for (i in tail.size - 22 downTo 0) {
            if (le32(tail, i) == 0x06054b50L) { eocd = i; break }
        }
        if (eocd < 0) throw DocError.Corrupted("zip_no_eocd")

        /**
         * Offsets 10, 12 and 16 of the EOCD hold the total entry count, the directory size and the
         * directory offset.
         */
        var count = le16(tail, eocd + 10).toLong()
        var cdSize = le32(tail, eocd + 12)
        var cdOff = le32(tail, eocd + 16)

        /**
         * If no locator sits 20 bytes before the EOCD, the saturated 32-bit values are kept and
         * face the checks below.
         */
        if (count == 0xFFFFL || cdOff == 0xFFFFFFFFL || cdSize == 0xFFFFFFFFL) {
            // ZIP64: locate locator (20 bytes before EOCD)
            val loc = eocd - 20
            if (loc >= 0 && le32(tail, loc) == 0x07064b50L) {
                val z64off = le64(tail, loc + 8)
                // The ZIP64 end record is read at the absolute offset taken from the locator. Its
                // 64-bit count, size and offset sit at 32, 40 and 48.
                val z = src.readFully(z64off, 56)
                if (le32(z, 0) != 0x06064b50L) throw DocError.Corrupted("zip64_bad")
                count = le64(z, 32); cdSize = le64(z, 40); cdOff = le64(z, 48)
            }
        }

        if (count > limits.maxZipEntries) throw DocError.ResourceLimit("zip_too_many_entries")
        /**
         * Bounding cdSize at 64 MiB also keeps the toInt below in range. An le64 offset with the
         * top bit set reads as negative and fails the cdOff < 0 test.
         */
        if (cdOff < 0 || cdOff + cdSize > src.size || cdSize > 64 * 1024 * 1024) {
            throw DocError.Corrupted("zip_bad_cd")
        }

        val cd = src.readFully(cdOff, cdSize.toInt())
        val map = LinkedHashMap<String, Entry>()
        var p = 0
        var declaredTotal = 0L
        /**
         * Each record is a fixed 46-byte header followed by name, extra and comment fields; p
         * advances past all four parts.
         */
        repeat(count.toInt()) {
            if (p + 46 > cd.size || le32(cd, p) != 0x02014b50L) throw DocError.Corrupted("zip_bad_cd_entry")
            val flags = le16(cd, p + 8)
            val method = le16(cd, p + 10)
            val crc = le32(cd, p + 16)
            var csize = le32(cd, p + 20)
            var usize = le32(cd, p + 24)
            val nlen = le16(cd, p + 28)
            val xlen = le16(cd, p + 30)
            val clen = le16(cd, p + 32)
            var lho = le32(cd, p + 42)
            if (p + 46 + nlen + xlen + clen > cd.size) throw DocError.Corrupted("zip_bad_cd_entry")
            val utf8 = flags and 0x800 != 0
            // Bit 11 of the flags marks a UTF-8 name; any other name is decoded with
            // charsetOrUtf8("IBM437").
            val name = String(cd, p + 46, nlen, if (utf8) Charsets.UTF_8 else charsetOrUtf8("IBM437"))
            // ZIP64 extra
            var xp = p + 46 + nlen
            val xend = xp + xlen
            // Extra blocks are a 4-byte id and size followed by data. A block header that would
            // cross xend ends the walk.
            while (xp + 4 <= xend) {
                val id = le16(cd, xp); val sz = le16(cd, xp + 2)
                if (id == 0x0001) {
                    if (xp + 4 + sz > xend) throw DocError.Corrupted("zip_bad_cd_entry")
                    var q = xp + 4
                    // The ZIP64 block stores 64-bit values only for fields saturated in the fixed
                    // header, in the order uncompressed, compressed, offset. That is why q
                    // advances only past fields actually consumed.
                    if (usize == 0xFFFFFFFFL && q + 8 <= xp + 4 + sz) { usize = le64(cd, q); q += 8 }
                    if (csize == 0xFFFFFFFFL && q + 8 <= xp + 4 + sz) { csize = le64(cd, q); q += 8 }
                    if (lho == 0xFFFFFFFFL && q + 8 <= xp + 4 + sz) { lho = le64(cd, q) }
                }
                xp += 4 + sz
            }
            p += 46 + nlen + xlen + clen
            // Directory entries skip the name check and do not count toward declaredTotal.
            if (name.endsWith("/")) return@repeat // directory entry
            if (!isSafeName(name)) throw DocError.Corrupted("zip_unsafe_name")
            declaredTotal += usize
            // A duplicate name replaces the earlier Entry but keeps the first one's position in
            // the LinkedHashMap. Both sizes are still added to declaredTotal.
            map[name] = Entry(name, method, csize, usize, lho, flags, crc)
        }
        /**
         * Declared sizes may reach four times the real budget; with maxTotalUncompressed at 100
         * MB, up to 400 MB may be declared. Actual output is limited again in read.
         */
        if (declaredTotal > limits.maxTotalUncompressed * 4) {
            throw DocError.ResourceLimit("zip_declared_too_large")
        }
        entries = map
    }

    private fun isSafeName(n: String): Boolean {
        // Rejects absolute paths, backslashes and NUL characters.
        if (n.isEmpty() || n.startsWith("/") || n.contains('\\') || n.contains('\u0000')) return false
        // Rejects drive-letter prefixes such as "C:x".
        if (n.length > 2 && n[1] == ':') return false
        // "a/../b" fails here, while "a/..b" passes.
        for (seg in n.split('/')) if (seg == "..") return false
        return true
    }

    fun has(name: String): Boolean = entries.containsKey(name) || findIgnoreCase(name) != null
    /**
     * An exact match comes first; otherwise the first case-insensitive match in directory order is
     * returned.
     */
    fun findIgnoreCase(name: String): Entry? = entries[name]
        ?: entries.values.firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun read(name: String): ByteArray? {
        // Leading slashes are stripped, so "/a/b.xml" looks up "a/b.xml". An unknown name gives
        // null, while a failure inside read(Entry) throws.
        val e = findIgnoreCase(name.trimStart('/')) ?: return null
        return read(e)
    }

    fun readText(name: String): String? = read(name)?.let { decodeXmlBytes(it) }

    fun read(e: Entry): ByteArray {
        cancel?.check()
        // Bit 0 of the flags marks an encrypted entry.
        if (e.flags and 1 != 0) throw DocError.UnsupportedEncryption("zip_entry_encrypted")
        if (e.size > limits.maxEntryUncompressed) throw DocError.ResourceLimit("zip_entry_too_large")
        // Local header to find data offset.
        val lh = src.readFully(e.localHeaderOffset, 30)
        if (le32(lh, 0) != 0x04034b50L) throw DocError.Corrupted("zip_bad_local_header")
        // The local header's own name and extra lengths, at offsets 26 and 28, can differ from the
        // central directory's, so the data offset uses them.
        val dataOff = e.localHeaderOffset + 30 + le16(lh, 26) + le16(lh, 28)
        if (dataOff + e.compressedSize > src.size) throw DocError.Corrupted("zip_truncated")

        // With a 50 MB entry limit, a 100 MB total limit and 80 MB already inflated, maxOut is 20
        // MB.
        val maxOut = min(limits.maxEntryUncompressed, limits.maxTotalUncompressed - totalInflated)
        val out = when (e.method) {
            0 -> {
                // STORED data is returned unchanged, so its compressed size equals its output
                // size.
                if (e.compressedSize > maxOut) throw DocError.ResourceLimit("zip_total_too_large")
                src.readFully(dataOff, e.compressedSize.toInt())
            }
            8 -> inflate(dataOff, e.compressedSize, maxOut)
            else -> throw DocError.Unsupported("zip_method_${e.method}")
        }
        totalInflated += out.size
        if (totalInflated > limits.maxTotalUncompressed) throw DocError.ResourceLimit("zip_total_too_large")
        return out
    }

    private fun inflate(off: Long, clen: Long, maxOut: Long): ByteArray {
        // nowrap is true because ZIP holds raw deflate data with no zlib header.
        val inf = Inflater(true)
        // The starting capacity is three times the compressed size, clamped between 1 KiB and 8
        // MiB. A 100-byte entry gets 1024, and 1 MiB gets 3 MiB.
        val bos = ByteArrayOutputStream(min(maxOf(clen * 3, 1024), 8 * 1024 * 1024).toInt())
        val inBuf = ByteArray(64 * 1024)
        val outBuf = ByteArray(64 * 1024)
        var pos = off
        var remaining = clen
        try {
            while (!inf.finished()) {
                cancel?.check()
                if (inf.needsInput()) {
                    // Once the compressed bytes run out, the loop ends; a stream that has not
                    // finished by then is refused below.
                    if (remaining <= 0) break
                    val n = src.readAt(pos, inBuf, 0, min(inBuf.size.toLong(), remaining).toInt())
                    if (n <= 0) break
                    pos += n; remaining -= n
                    inf.setInput(inBuf, 0, n)
                }
                val k = inf.inflate(outBuf)
                if (k > 0) {
                    bos.write(outBuf, 0, k)
                    if (bos.size().toLong() > maxOut) throw DocError.ResourceLimit("zip_bomb_size")
                    // Integer ratio, checked only past 10 MiB of output. 20 MiB from 1 KiB gives
                    // 20480.
                    if (clen > 0 && bos.size().toLong() / clen > limits.maxCompressionRatio && bos.size() > 10 * 1024 * 1024) {
                        throw DocError.ResourceLimit("zip_bomb_ratio")
                    }
                } else if (inf.needsDictionary()) {
                    throw DocError.Corrupted("zip_dict")
                } else if (k == 0 && inf.needsInput()) {
                    if (remaining <= 0) break
                }
            }
            // Any break leaves the inflater unfinished, which is reported as truncation.
            if (!inf.finished()) throw DocError.Corrupted("zip_truncated")
        } catch (e: DataFormatException) {
            throw DocError.Corrupted("zip_inflate", e)
        } finally {
            // Frees the inflater's native memory on every exit path.
            inf.end()
        }
        return bos.toByteArray()
    }

    companion object {
        fun le16(b: ByteArray, i: Int): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
        /**
         * Little-endian unsigned 32-bit value held in a Long.
         */
        fun le32(b: ByteArray, i: Int): Long = (le16(b, i).toLong() and 0xFFFF) or ((le16(b, i + 2).toLong() and 0xFFFF) shl 16)
        /**
         * Joins two le32 halves, so a set top bit yields a negative Long.
         */
        fun le64(b: ByteArray, i: Int): Long = le32(b, i) or (le32(b, i + 4) shl 32)
    }
}
