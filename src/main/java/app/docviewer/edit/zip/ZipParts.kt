package app.docviewer.edit.zip

import app.docviewer.edit.EditException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 편집용 OPC(zip) 부품 컨테이너 — "전체 바이트를 메모리에 읽고, 고치고, 다시 zip" 한다.
 *
 * 왜 전체를 메모리에 올리나(스트리밍 X):
 *  - 편집 대상 문서(docx/xlsx/pptx)는 **부품을 수정**한다 →
 *    이미 메모리에 다 올라온 바이트를 zip으로 다시 묶는 게 가장 단순·안전.
 *  - 부품 간 의존(예: word/document.xml ↔ rels ↔ [Content_Types])을 한 객체 안에서 다루기 쉽다.
 *  - **총량 가드**: 해제 누적 크기가 상한을 넘으면 EXCEPTION → 정직한 error.
 *  - 읽을 수 없는 zip은 read 단계에서 EXCEPTION → 부드러운 error.
 */
class ZipParts private constructor(
    private val order: MutableList<String>,                // 삽입/읽기 순서 보존(zip 쓸 때 원본 순서 유지)
    private val data: HashMap<String, ByteArray>,
    private val stored: HashSet<String>                    // 원본이 STORED면 다시 STORED로(CRC 계산)
) {

    /** 부품 존재 여부. */
    fun has(n: String): Boolean = data.containsKey(n)

    /** 부품 바이트(없으면 null). */
    fun bytes(n: String): ByteArray? = data[n]

    /** 부품을 UTF-8 텍스트로(없으면 null). BOM 제거. */
    fun text(n: String): String? {
        val b = data[n] ?: return null
        // A UTF-8 BOM is the bytes EF BB BF. Decoding starts after it so the text does not begin
        // with U+FEFF.
        return if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte())
            String(b, 3, b.size - 3, Charsets.UTF_8)
        else String(b, Charsets.UTF_8)
    }

    /** 부품 이름 목록(원본 순서). */
    fun names(): List<String> = order.toList()

    /** 부품 교체/추가. */
    fun putText(n: String, s: String) = put(n, s.toByteArray(Charsets.UTF_8))

    fun put(n: String, b: ByteArray) {
        // Replacing an existing part keeps its position in the written zip.
        if (!data.containsKey(n)) order.add(n)  // 새 부품은 끝에 붙음(기존 순서는 보존)
        data[n] = b
    }

    fun remove(n: String) {
        order.remove(n)
        data.remove(n)
    }

    /** zip 바이트로 직렬화. */
    fun toBytes(): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { z ->
            for (n in order) {
                val b = data[n] ?: continue
                val e = ZipEntry(n)
                if (stored.contains(n)) {
                    // 원본이 STORED였으면 다시 STORED + CRC/size 지정
                    e.method = ZipEntry.STORED
                    e.size = b.size.toLong()
                    e.compressedSize = b.size.toLong()
                    val crc = CRC32(); crc.update(b); e.crc = crc.value
                }
                // For STORED entries, ZipOutputStream needs size, compressed size and CRC set
                // before this call, or it throws.
                z.putNextEntry(e)
                z.write(b)
                z.closeEntry()
            }
        }
        return bos.toByteArray()
    }

    companion object {
        /**
         * zip 바이트를 메모리로 읽음. 한도/보안 위반·손상은 EXCEPTION.
         */
        fun read(src: ByteArray): ZipParts {
            val order = ArrayList<String>()
            val data = HashMap<String, ByteArray>()
            val stored = HashSet<String>()
            var total = 0L
            try {
                ZipInputStream(ByteArrayInputStream(src)).use { z ->
                    while (true) {
                        val e = z.nextEntry ?: break
                        val n = e.name
                        // 경로 이동 방어 — 절대/상위 경로(OPC 부품명은 상대 경로여야).
                        if (n.contains("..") || n.startsWith("/")) {
                            throw EditException("\uc548\uc804\ud558\uc9c0 \uc54a\uc740 \ud30c\uc77c \uc774\ub984\uc774 \ub4e4\uc5b4 \uc788\uc2b5\ub2c8\ub2e4.")
                        }
                        // The limit passed is the remaining budget, so one entry aborts the moment
                        // the running total would pass the cap. For example, with 390 MB already
                        // read, this entry may add at most 10 MB.
                        val b = readEntry(z, MAX_TOTAL_BYTES - total)
                        total += b.size
                        if (total > MAX_TOTAL_BYTES) {
                            throw EditException("\uc555\ucd95\uc744 \ud47c \ud06c\uae30\uac00 \ub108\ubb34 \ud07d\ub2c8\ub2e4.")
                        }
                        // For a duplicate name, the later bytes win but the part keeps its first
                        // position.
                        if (!data.containsKey(n)) order.add(n)
                        data[n] = b
                        if (e.method == ZipEntry.STORED) stored.add(n)
                    }
                }
            } catch (e: EditException) {
                // Rethrown as is so the specific message isn't replaced by the generic one below.
                throw e
            } catch (e: Exception) {
                // 손상/읽을 수 없는 zip — EXCEPTION.
                throw EditException("\ubb38\uc11c \uafb8\ub7ec\ubbf8(zip)\ub97c \uc77d\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.")
            }
            // Input that is not a zip at all usually yields no entries rather than an exception,
            // so it ends up here.
            if (order.isEmpty()) {
                throw EditException("\ube48 \ubb38\uc11c\uc785\ub2c8\ub2e4.")
            }
            return ZipParts(order, data, stored)
        }

        // 메모리 한도: 압축 해제 누적 크기 상한(400MB).
        private const val MAX_TOTAL_BYTES = 400L * 1024 * 1024

        /** 현재 엔트리를 조각 단위로 읽되, limit 바이트를 넘기는 순간 EXCEPTION. */
        private fun readEntry(z: ZipInputStream, limit: Long): ByteArray {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var count = 0L
            while (true) {
                val r = z.read(buf)
                if (r < 0) break
                // Counts only this entry's bytes, compared against the caller's remaining budget.
                count += r
                if (count > limit) {
                    throw EditException("\uc555\ucd95\uc744 \ud47c \ud06c\uae30\uac00 \ub108\ubb34 \ud07d\ub2c8\ub2e4.")
                }
                out.write(buf, 0, r)
            }
            return out.toByteArray()
        }
    }
}
