package app.docviewer.sheet

import app.docviewer.api.ByteSource
import app.docviewer.api.CellRange
import app.docviewer.api.CellValue
import app.docviewer.api.DocError
import app.docviewer.api.Limits
import app.docviewer.api.SheetData
import app.docviewer.api.columnName
import app.docviewer.file.CP949
import java.nio.charset.Charset

/**
 * CSV/TSV sheet backed by a ByteSource. Handles double-quoted fields, embedded delimiters and
 * newlines, and doubled quotes. Delimiter and encoding are detected from a sample when not given;
 * input that is not valid UTF-8 falls back to CP949.
 *
 * Keeps the byte offset of every record start, built incrementally by indexMore(bytes); a record
 * is parsed on demand and kept in a small LRU cache. rowCount is a running lower bound until
 * fullyIndexed flips at EOF.
 */
class CsvSheet(
    private val src: ByteSource,
    req: CsvOptions,
    private val limits: Limits = Limits.DEFAULT,
    nameHint: String = "CSV",
) : SheetData {
    val options: CsvOptions                     // resolved (encoding + delimiter filled)
    val encoding: CsvEncoding
    val delimiter: Char
    // Written by indexMore while other threads read; 'starts' is replaced by a fresh copy
    // whenever it grows.
    @Volatile private var starts = LongArray(1024)
    /**
     * Starts at 1 because n delimiters separate n+1 fields.
     */
    private var curFields = 1                      // running field count for the current record
    @Volatile private var nRecords = 0             // records indexed so far (valid 0..nRecords-1)
    @Volatile private var maxFields = 0
    @Volatile var fullyIndexed = false; private set
    private var scanPos = 0L                       // next byte to scan
    private var scanInQuote = false                // quote state at scanPos
    // A quote at scanPos opens quoting: at a field's start, or right after a closing quote ("").
    private var scanQuoteOpens = true
    /**
     * Access order makes this an LRU of 3000 records; every access is synchronized because a get
     * reorders the map.
     */
    private val rowCache = object: LinkedHashMap<Int, Array<String>>(512, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Array<String>>?) = size > 3000
    }
    private val nameHint = nameHint
    private val bomLen: Int
    private val unit: Int     // 1 = byte-oriented (utf8/cp949), 2 = UTF-16
    private val bigEndian: Boolean
    private val charset: Charset
    override val name: String get() = nameHint
    override val merges: List<CellRange> = emptyList()

    init {
        // The message lambda throws, so an oversized source raises DocError.ResourceLimit instead
        // of IllegalArgumentException.
        require(src.size <= limits.maxSourceBytes) { throw DocError.ResourceLimit("source_too_large") }
        val sample = src.readFully(0, minOf(src.size, 256 * 1024L).toInt())
        encoding = if (req.encoding == CsvEncoding.AUTO) detectEncoding(sample) else req.encoding
        bomLen = when {
            sample.size >= 3 && sample[0] == 0xEF.toByte() && sample[1] == 0xBB.toByte() && sample[2] == 0xBF.toByte() &&
                (encoding == CsvEncoding.UTF8 || encoding == CsvEncoding.UTF8_BOM) -> 3
            sample.size >= 2 && sample[0] == 0xFF.toByte() && sample[1] == 0xFE.toByte() && encoding == CsvEncoding.UTF16LE -> 2
            sample.size >= 2 && sample[0] == 0xFE.toByte() && sample[1] == 0xFF.toByte() && encoding == CsvEncoding.UTF16BE -> 2
            else -> 0
        }
        unit = if (encoding == CsvEncoding.UTF16LE || encoding == CsvEncoding.UTF16BE) 2 else 1
        bigEndian = encoding == CsvEncoding.UTF16BE
        charset = when (encoding) {
            CsvEncoding.CP949 -> CP949
            CsvEncoding.UTF16LE -> Charsets.UTF_16LE
            CsvEncoding.UTF16BE -> Charsets.UTF_16BE
            else -> Charsets.UTF_8
        }
        // Decoding skips the BOM so it cannot affect delimiter detection.
        val sampleText = String(sample, bomLen, sample.size - bomLen, charset)
        delimiter = req.delimiter.ch ?: detectDelimiter(sampleText, nameHint)
        options = req.copy(encoding = encoding, delimiter = CsvDelimiter.entries.first { it.ch == delimiter })

        // Index only the head of the file so it opens instantly; indexMore extends it later.
        scanPos = bomLen.toLong(); starts[0] = scanPos
        // Until indexMore returns true, rowCount is only a lower bound.
        indexMore(512 * 1024)

    }

    /** Extend the record-start index by at most [budgetBytes]; returns true when the file is
     *  fully indexed (EOF reached). Resumable across calls.
     *  Incremental O(1) RFC-4180 quote state via scanInQuote. */
    @Synchronized fun indexMore(budgetBytes: Int): Boolean {
        if (fullyIndexed) return true
        val buf = ByteArray(64 * 1024)
        val d = delimiter.code
        var consumed = 0
        while (consumed < budgetBytes && scanPos < src.size) {
            val n = src.readAt(scanPos, buf, 0, minOf(buf.size.toLong(), src.size - scanPos)
                .toInt().and(if (unit == 2) -2 else -1))  // keep even count for UTF-16 units
            if (n <= 0) break
            var i = 0
            // Stops before a partial UTF-16 unit, so codeAt never reads past n.
            while (i + unit <= n) {
                val c = codeAt(buf, i)
                when {
                    // A doubled quote toggles twice and nets out, so "a""b" leaves the state
                    // unchanged. As in parseRecord, a quote inside an unquoted field is literal.
                    c == '"'.code -> if (scanInQuote || scanQuoteOpens) { scanInQuote = !scanInQuote; scanQuoteOpens = !scanInQuote }
                    !scanInQuote && c == d -> { curFields++; scanQuoteOpens = true }
                    !scanInQuote && c == '\n'.code -> { addRecord(scanPos + i + unit); scanQuoteOpens = true }
                    !scanInQuote -> scanQuoteOpens = false
                }
                i += unit
            }
            scanPos += i; consumed += i
        }
        // A stray byte after the last whole UTF-16 unit is the end too.
        if (scanPos > src.size - unit) {
            // Bytes after the last newline form one more record; otherwise only the end sentinel
            // is written.
            if (starts[nRecords] < src.size) {
                // last record without a trailing newline
                maxFields = maxOf(maxFields, curFields)
                ensureCap(); starts[nRecords + 1] = src.size; nRecords++
            } else starts[nRecords] = src.size
            fullyIndexed = true
        }
        return fullyIndexed
    }

    private fun codeAt(buf: ByteArray, i: Int): Int =
        if (unit == 1) buf[i].toInt() and 0xFF
        else if (bigEndian) ((buf[i].toInt() and 0xFF) shl 8) or (buf[i + 1].toInt() and 0xFF)
        else (buf[i].toInt() and 0xFF) or ((buf[i + 1].toInt() and 0xFF) shl 8)

    /** Finish the current record whose data ends at [nextStart]. */
    private fun addRecord(nextStart: Long) {
        // The end offset is written before nRecords publishes the record to readers.
        maxFields = maxOf(maxFields, curFields); curFields = 1
        ensureCap(); starts[nRecords + 1] = nextStart; nRecords++
        // Example: with maxFields 10, indexing stops once records exceed maxCells*4/10; this can
        // throw from the constructor too.
        if (nRecords.toLong() * maxOf(1, maxFields) > limits.maxCells * 4)
            throw DocError.ResourceLimit("csv_too_many_cells")
    }

    /**
     * Keeps index nRecords + 1 valid for the next end offset; readers holding the old array still
     * see its older entries.
     */
    private fun ensureCap() { if (nRecords + 1 >= starts.size) starts = starts.copyOf(starts.size * 2) }

    val recordCount: Int get() = nRecords
    override val rowCount: Int get() = if (options.firstRowIsHeader) maxOf(0, nRecords - 1) else nRecords
    override val colCount: Int get() = maxFields
    /**
     * A column missing from the header record gets an empty name.
     */
    fun headerName(col: Int): String = if (options.firstRowIsHeader) record(0).let { if (col in it.indices) it[col] else "" }
                                       else columnName(col)
    private fun dataIndex(row: Int) = if (options.firstRowIsHeader) row + 1 else row

    fun record(rec: Int): Array<String> {
        // Cache hits skip the bounds check; only indexed records are ever cached.
        synchronized(rowCache) { rowCache[rec]?.let { return it } }
        if (rec < 0 || rec >= nRecords) return emptyArray()
        val s = starts[rec]; val e = starts[rec + 1]
        // A record longer than 32 MiB is parsed from its first 32 MiB only.
        val len = (e - s).coerceAtMost(32L * 1024 * 1024).toInt()
        val text = String(src.readFully(s, len), charset)
        val f = parseRecord(text, delimiter)
        synchronized(rowCache) { rowCache[rec] = f }
        return f
    }

    override fun cell(row: Int, col: Int): CellValue =
        record(dataIndex(row)).getOrNull(col)?.let { if (it.isEmpty()) CellValue.Empty else CellValue.Text(it) } ?: CellValue.Empty
    override fun displayText(row: Int, col: Int): String = record(dataIndex(row)).getOrNull(col) ?: ""
    override fun columnWidth(col: Int) = 90f

    companion object {
        fun detectEncoding(b: ByteArray): CsvEncoding = when {
            b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte() -> CsvEncoding.UTF8_BOM
            b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() -> CsvEncoding.UTF16LE
            b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte() -> CsvEncoding.UTF16BE
            else -> {
                var zeroEven = 0; var zeroOdd = 0
                val sz = minOf(b.size, 4096)
                if (b.size >= 8) for (i in 0 until sz) if (b[i].toInt() == 0) if (i % 2 == 0) zeroEven++ else zeroOdd++
                val half = sz / 2
                // Example: for 4096 bytes, half is 2048; UTF-16LE needs more than 614 odd-index
                // zeros and fewer than 103 even-index zeros.
                if (b.size >= 8 && zeroOdd > half * 0.3 && zeroEven < half * 0.05) CsvEncoding.UTF16LE
                else if (b.size >= 8 && zeroEven > half * 0.3 && zeroOdd < half * 0.05) CsvEncoding.UTF16BE
                else if (isValidUtf8(b)) CsvEncoding.UTF8 else CsvEncoding.CP949
            }
        }
        fun isValidUtf8(b: ByteArray): Boolean {
            var i = 0; val n = b.size
            while (i < n) {
                val c = b[i].toInt() and 0xFF
                val len = when { c < 0x80 -> 0; c in 0xC2..0xDF -> 1; c in 0xE0..0xEF -> 2; c in 0xF0..0xF4 -> 3; else -> return false }
                // A multi-byte sequence cut off by the end of the sample is accepted, since the
                // 256 KiB sample may split a character.
                if (i + len >= n && len > 0) break
                for (k in 1..len) if (b[i + k].toInt() and 0xC0 != 0x80) return false
                i += len + 1
            }
            return true
        }
        /** count delim occurrences per line outside quotes; pick the delimiter whose per-line count is most consistent */
        fun detectDelimiter(sample: String, name: String): Char {
            val delims = charArrayOf(',', '\t', ';')
            val perLine = ArrayList<IntArray>()
            var inQuote = false
            var line = IntArray(delims.size)
            for (ch in sample) {
                when {
                    ch == '"' -> inQuote = !inQuote
                    // Lines are counted only at unquoted newlines, and at most 50 are used; an
                    // unterminated last line counts only when there is no other line.
                    !inQuote -> { val k = delims.indexOf(ch); if (k >= 0) line[k]++
                        if (ch == '\n') { perLine.add(line); line = IntArray(delims.size); if (perLine.size >= 50) break } }
                }
            }
            if (perLine.isEmpty()) perLine.add(line)
            var best = if (name.endsWith(".tsv", true)) '\t' else ','
            var bestScore = -1.0
            for (k in delims.indices) {
                val vals = perLine.map { it[k] }
                // A delimiter that never appears is skipped; if none appear, the name-based
                // default stays.
                if (vals.none { it > 0 }) continue
                val mode = vals.groupingBy { it }.eachCount().maxByOrNull { it.value }!!
                val consistency = mode.value.toDouble() / vals.size
                // Consistency dominates (x10); a nonzero mode adds 1, and the count only breaks
                // ties. Ten lines with 3 commas each score 10 + 1 + 0.03 = 11.03.
                val score = consistency * 10 + (if (mode.key > 0) 1 else 0) + mode.key * 0.01
                if (score > bestScore) { bestScore = score; best = delims[k] }
            }
            return best
        }
        /** Parse one record (strip trailing CR/LF), RFC4180 quotes. */
        fun parseRecord(t0: String, d: Char): Array<String> {
            // Strips one LF, then one CR, so both LF and CRLF endings parse alike.
            var t = t0; if (t.endsWith("\n")) t = t.dropLast(1); if (t.endsWith("\r")) t = t.dropLast(1)
            val out = ArrayList<String>(); val sb = StringBuilder()
            var inQ = false; var i = 0; var fieldStart = true
            while (i < t.length) {
                val ch = t[i]
                if (inQ) {
                    if (ch == '"') {
                        if (i + 1 < t.length && t[i + 1] == '"') { sb.append('"'); i += 2; continue }
                        // Text after a closing quote is appended as plain text: "ab"c gives abc.
                        inQ = false; i++; continue
                    }
                    sb.append(ch); i++; continue
                }
                when {
                    // A quote opens a quoted field only at field start, so a"b stays literal.
                    ch == '"' && fieldStart -> { inQ = true; fieldStart = false }
                    ch == d -> { out.add(sb.toString()); sb.setLength(0); fieldStart = true }
                    else -> { sb.append(ch); fieldStart = false }
                }
                i++
            }
            // The last field is always added, so empty text yields one empty field and "a," yields
            // ["a", ""].
            out.add(sb.toString()); return out.toTypedArray()
        }
    }
}
