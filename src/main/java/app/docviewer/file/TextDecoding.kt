/*
 * Turns bytes into text. A byte-order mark decides first, then an encoding named in an XML
 * declaration within the first 200 bytes, and otherwise UTF-8. The Korean code-page names all map
 * to CP949, which resolves to the first supported alias or to UTF-8.
 */
package app.docviewer.file

import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.min

/**
 * The lazy lookup tries each alias in turn and falls back to UTF-8 if none is supported.
 */
internal val CP949: Charset by lazy { charsetOrUtf8("x-windows-949", "MS949", "windows-949", "EUC-KR") }

fun charsetOrUtf8(vararg names: String): Charset {
    for (n in names) {
        // Illegal charset names throw, so the exception is swallowed and the next name is tried.
        try { if (Charset.isSupported(n)) return Charset.forName(n) } catch (_: Exception) {}
    }
    return Charsets.UTF_8
}

/** XML decode with BOM + declared-encoding handling. */
internal fun decodeXmlBytes(b: ByteArray): String {
    // A byte-order mark wins over any declared encoding and is left out of the result.
    if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte())
        return String(b, 3, b.size - 3, Charsets.UTF_8)
    if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte()) return String(b, 2, b.size - 2, Charsets.UTF_16LE)
    if (b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte()) return String(b, 2, b.size - 2, Charsets.UTF_16BE)
    // ISO-8859-1 maps every byte to one char, so the ASCII declaration can be searched without
    // decode errors.
    val head = String(b, 0, min(200, b.size), Charsets.ISO_8859_1)
    // Matches declarations such as encoding="euc-kr", upper-cased to EUC-KR; a name with other
    // characters is not matched, so UTF-8 is used.
    val enc = Regex("""encoding=["']([A-Za-z0-9_\-]+)["']""").find(head)?.groupValues?.get(1)?.uppercase(Locale.ROOT)
    // A declared name the runtime does not support also ends up as UTF-8, through charsetOrUtf8.
    val cs = when (enc) {
        null -> Charsets.UTF_8
        "UTF-8", "UTF8" -> Charsets.UTF_8
        "CP949", "EUC-KR", "KS_C_5601-1987" -> CP949
        else -> charsetOrUtf8(enc)
    }
    // This String constructor replaces malformed bytes instead of throwing.
    return String(b, cs)
}
