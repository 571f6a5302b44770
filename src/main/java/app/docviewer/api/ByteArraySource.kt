/*
 * Serves ByteSource reads from a byte array held in memory.
 */
package app.docviewer.api

/** 메모리 내 바이트 소스. */
class ByteArraySource(private val data: ByteArray) : ByteSource {
    override val size: Long get() = data.size.toLong()
    override fun readAt(pos: Long, buf: ByteArray, off: Int, len: Int): Int {
        if (pos >= data.size) return -1
        // Clamps the read to the bytes left, e.g. size 10, pos 8, len 5 copies 2; pos at or past
        // the end returns -1 as EOF.
        val n = minOf(len.toLong(), data.size - pos).toInt()
        data.copyInto(buf, off, pos.toInt(), pos.toInt() + n)
        return n
    }
}
