/*
 * Compresses and decompresses zlib data with java.util.zip and reverses PNG row predictors.
 * inflate pulls 16 KB chunks from an Inflater into a growing buffer until the stream finishes or
 * stalls, and keeps what it has already decoded if a format error occurs. unpredict works on rows
 * that are already inflated.
 */
package app.docviewer.edit.pdf

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.max

object Flate {

    /**
     * 압축 해제. 데이터 뒤쪽이 손상돼 있으면 그때까지 풀린 앞부분을 돌려 준다.
     * 풀린 크기가 [limit]을 넘으면 [PdfEditException]을 던진다.
     */
    fun inflate(data: ByteArray, limit: Int = 256 * 1024 * 1024): ByteArray {
        val inf = Inflater()
        inf.setInput(data)
        val out = ByteArrayOutputStream(data.size * 3)
        val buf = ByteArray(16 * 1024)
        try {
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                // A zero-byte result while input or a dictionary is needed means no further
                // progress is possible, such as with a truncated stream, so the loop breaks here
                // instead of spinning.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                out.write(buf, 0, n)
                // The check runs after the write, so the output can exceed the limit by up to one
                // chunk. This exception is not caught by the DataFormatException handler below.
                if (out.size() > limit) throw PdfEditException("PDF 안의 데이터가 너무 큽니다.")
            }
        } catch (e: DataFormatException) {
            // 뒤쪽 손상 — 위에서 모아 둔 앞쪽을 버리지 않는다.
        } finally {
            inf.end()
        }
        return out.toByteArray()
    }

    fun deflate(data: ByteArray): ByteArray {
        val d = Deflater(Deflater.BEST_COMPRESSION)
        d.setInput(data); d.finish()
        val out = ByteArrayOutputStream(); val buf = ByteArray(16 * 1024)
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end(); return out.toByteArray()
    }

    /** PNG 예측 필터(Predictor ≥ 10). */
    fun unpredict(data: ByteArray, predictor: Int, columns: Int, colors: Int = 1, bpc: Int = 8): ByteArray {
        if (predictor < 10) return data
        // Bytes per pixel, with a minimum of 1. With 3 colors at 8 bits this gives 3, and with 1
        // bit it gives 0, which becomes 1.
        val bpp = max(1, colors * bpc / 8)
        // With 10 columns, 1 color and 1 bit per component, this is (10+7)/8 = 2 bytes.
        val rowLen = (columns * colors * bpc + 7) / 8
        val out = ByteArrayOutputStream()
        var prev = ByteArray(rowLen)
        var p = 0
        // Each row is one filter-type byte plus rowLen bytes. An incomplete row at the end is
        // dropped.
        while (p + 1 + rowLen <= data.size) {
            val type = data[p].toInt() and 0xFF
            val row = data.copyOfRange(p + 1, p + 1 + rowLen)
            for (i in 0 until rowLen) {
                val a = if (i >= bpp) row[i - bpp].toInt() and 0xFF else 0
                val b = prev[i].toInt() and 0xFF
                val c = if (i >= bpp) prev[i - bpp].toInt() and 0xFF else 0
                val x = row[i].toInt() and 0xFF
                val v = when (type) {
                    0 -> x
                    1 -> x + a
                    2 -> x + b
                    3 -> x + (a + b) / 2
                    4 -> { // Paeth
                        val pa0 = a + b - c; val pa = abs(pa0 - a); val pb = abs(pa0 - b); val pc = abs(pa0 - c)
                        x + if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
                    }
                    else -> x
                }
                // toByte wraps modulo 256, so 200+100 gives 44.
                row[i] = v.toByte()
            }
            // prev holds the decoded row, so Up, Average and Paeth use reconstructed bytes. The
            // first row uses the zero-filled array.
            out.write(row); prev = row; p += 1 + rowLen
        }
        return out.toByteArray()
    }
}
