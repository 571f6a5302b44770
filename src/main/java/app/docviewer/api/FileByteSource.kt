/*
 * Reads a file read-only at absolute positions; the size is fixed when the object is constructed.
 */
package app.docviewer.api

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * [ByteSource] over a [File], using positional channel reads.
 */
class FileByteSource(file: File) : ByteSource {
    private val raf = RandomAccessFile(file, "r")
    private val ch = raf.channel

    override val size: Long = ch.size()

    /**
     * A positional read leaves the channel position alone and may return fewer than len bytes, or
     * -1 at or past the end.
     */
    override fun readAt(pos: Long, buf: ByteArray, off: Int, len: Int): Int =
        ch.read(ByteBuffer.wrap(buf, off, len), pos)

    override fun close() {
        ch.close()
        raf.close()
    }
}
