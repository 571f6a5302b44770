package app.docviewer.api

/**
 * 랜덤 액세스 바이트 소스. 전체를 메모리에 올리지 않고 범위 단위로 읽는다.
 */
interface ByteSource : AutoCloseable {
    val size: Long

    /** 절대 위치 [pos]에서 최대 [len]바이트를 [buf][off]부터 채우고 실제 읽은 수를 반환(EOF면 -1). */
    fun readAt(pos: Long, buf: ByteArray, off: Int, len: Int): Int

    fun readFully(pos: Long, len: Int): ByteArray {
        val out = ByteArray(len)
        var done = 0
        // Loops since readAt may return short counts; zero or -1 means truncated data, reported as
        // Corrupted.
        while (done < len) {
            val n = readAt(pos + done, out, done, len - done)
            if (n <= 0) throw DocError.Corrupted("unexpected_eof")
            done += n
        }
        return out
    }

    override fun close() {}
}
