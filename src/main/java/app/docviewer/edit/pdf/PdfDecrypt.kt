/*
 * Removes password-based PDF encryption by checking a password, deriving the file key, and writing
 * out a decrypted copy. decrypt reads the /Encrypt dictionary and the first /ID string, and
 * Handler.create turns them into a Handler. fileKey checks the password and returns the key, or
 * null if it fails. decrypt then installs an object filter that uses the key to decrypt strings
 * and streams, and rewrite writes every kept object plus a new classic xref table and trailer. The
 * filter must be installed before rewrite, because rewrite reads objects only after that point.
 */
package app.docviewer.edit.pdf

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Strip standard-security encryption from a PDF by password.
 *
 * The flow: parse the file with `PdfDocument.load(bytes, true)`; detect /Encrypt; derive the file key from the
 * supplied (possibly empty) password for R≤4 (MD5/RC4/AES-128) or R5/R6 (SHA-256 + AES-256 CBC with NoPadding),
 * verifying it against /U or /O; then re-emit the document with objects decrypted, the /Encrypt removed, and every
 * object rewritten to a fresh classic cross-reference table. Cross-reference and object streams are not copied.
 *
 * Security handlers other than Standard and revisions outside 2..6 are rejected (`pdf_security_*`).
 */
object PdfDecrypt {

    /** Thrown when the password opens neither the user nor the owner entry. */
    class WrongPassword : Exception("wrong_password")
    /**
     * The code string becomes the exception message, so callers can map it to a reason without
     * using a subtype.
     */
    class Unsupported(code: String) : Exception(code)

    /**
     * Any parse failure counts as not encrypted, so damaged files return false here instead of
     * throwing.
     */
    fun isEncrypted(bytes: ByteArray): Boolean = try {
        PdfDocument.load(bytes, true).trailer["Encrypt"] != null
    } catch (e: Throwable) { false }

    /** @throws WrongPassword | Unsupported (a [PdfEditException] while loading becomes `pdf_parse`). */
    fun decrypt(bytes: ByteArray, password: CharArray?): ByteArray {
        // Only PdfEditException is mapped to pdf_parse; any other exception from load propagates
        // unchanged.
        val doc = try { PdfDocument.load(bytes, true) } catch (e: PdfEditException) { throw Unsupported("pdf_parse") }
        // A file without /Encrypt is returned as the same input array, not a copy.
        val encRef = doc.trailer["Encrypt"] ?: return bytes
        // An inline Encrypt dictionary gives -1, which matches no object number, so the filter
        // skips nothing extra.
        val encNum = (encRef as? PRef)?.num ?: -1
        val enc = ((if (encRef is PRef) doc.getRaw(encRef.num) else encRef) as? PDict) ?: throw Unsupported("pdf_encrypt_dict")

        // With no /ID array the key is derived from an empty byte array.
        val id0 = ((doc.trailer["ID"] as? PArr)?.items?.firstOrNull() as? PStr)?.bytes ?: ByteArray(0)
        val h = Handler.create(enc, id0)
        // A null password is tried as an empty one, which opens files that have only an owner
        // password set.
        val key = h.fileKey(password ?: CharArray(0)) ?: throw WrongPassword()

        val encryptMeta = (enc["EncryptMetadata"] as? PBool)?.v ?: true
        doc.objectFilter = { num, gen, o ->
            if (num == encNum) o else if (o is PStream) {
                val t = (o.dict["Type"] as? PName)?.name
                // XRef streams, /Metadata when EncryptMetadata is false, and Crypt-filtered streams stay as they are.
                if (t == "XRef" || (!encryptMeta && t == "Metadata") || hasCryptFilter(o.dict)) o
                else { val d = h.strings(o.dict, num, gen, key) as PDict; PStream(d, h.stream(o.data, num, gen, key)) }
            } else h.strings(o, num, gen, key)
        }
        // The key is captured in the filter lambda, so rewrite needs no access to it.
        return rewrite(doc, encNum)
    }

    private fun hasCryptFilter(d: PDict): Boolean = when (val f = d["Filter"]) {
        is PName -> f.name == "Crypt"
        is PArr -> f.items.any { ((it as? PName)?.name) == "Crypt" }
        else -> false
    }

    /** Re-emit the document from its parsed objects (now resolved+decrypted) with a single classic xref at EOF. */
    private fun rewrite(doc: PdfDocument, encNum: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // A second comment line follows the header line.
        out.ascii(doc.header + "\n%âãÏÓ\n")
        // A sorted map means the xref loop below can walk numbers in order and find gaps.
        val offsets = sortedMapOf<Int, Pair<Long, Int>>()      // orig num → (offset, gen)
        for ((num, gen) in doc.objectIds) {
            // Object 0 is the head of the free list and the Encrypt dictionary is dropped, so
            // neither is written.
            if (num <= 0 || num == encNum) continue
            // Objects that fail to load are left out and show up as free entries in the table.
            val o = try { doc.get(num) } catch (e: Throwable) { null } ?: continue
            if (o is PStream) {
                val t = (o.dict["Type"] as? PName)?.name
                if (t == "ObjStm" || t == "XRef") continue
            }
            // Offsets are byte positions in the output stream, taken just before each "obj"
            // header.
            offsets[num] = out.size().toLong() to gen
            out.ascii("$num $gen obj\n"); PdfWriter.write(o, out); out.ascii("\nendobj\n")
        }
        // For written objects 1, 2 and 5, size is 6, and entries 3 and 4 become free.
        val size = (offsets.keys.maxOrNull() ?: 0) + 1
        val xrefPos = out.size()
        out.ascii("xref\n0 $size\n")
        // Each entry is 20 bytes long, including the CR LF ending.
        out.ascii("0000000000 65535 f\r\n")
        for (n in 1 until size) {
            // Numbers that were never written get free entries with generation 1; Locale.ROOT
            // keeps the digits ASCII.
            val e = offsets[n]
            if (e == null) out.ascii("0000000000 00001 f\r\n")
            else out.ascii("%010d %05d n\r\n".format(Locale.ROOT, e.first, e.second))
        }
        val t = PDict()
        t["Size"] = num(size)
        doc.trailer["Root"]?.let { t["Root"] = it }
        // Info is kept only if it is inline or its target was written, so the trailer never points
        // at a dropped object.
        doc.trailer["Info"]?.let { if (it !is PRef || offsets.containsKey(it.num)) t["Info"] = it }
        doc.trailer["ID"]?.let { t["ID"] = it }
        out.ascii("trailer\n"); PdfWriter.write(t, out); out.ascii("\nstartxref\n$xrefPos\n%%EOF\n")
        return out.toByteArray()
    }

    /** Standard-security decryption state. */
    private class Handler(
        val v: Int, val r: Int, val lenBytes: Int, val o: ByteArray, val u: ByteArray,
        val p: Int, val id0: ByteArray, val encryptMeta: Boolean,
        val oe: ByteArray?, val ue: ByteArray?,
        val strAes: Boolean, val stmAes: Boolean, val strIdentity: Boolean, val stmIdentity: Boolean,
    ) {

        /** The file key for the (possibly empty) password, or null if it doesn't authenticate. */
        fun fileKey(pw: CharArray): ByteArray? = if (r < 5) {
            // Passwords made only of characters below 256 are encoded byte for byte as Latin-1;
            // any other character switches the whole password to UTF-8.
            val sPw = String(pw)
            val pwBytes = if (sPw.all { it.code < 256 }) sPw.toByteArray(Charsets.ISO_8859_1) else sPw.toByteArray(Charsets.UTF_8)
            val padded = pad(pwBytes)
            // The password is tried first as the user password, then as the owner password, by
            // recovering the padded user password from /O.
            userKey(padded) ?: userKey(ownerToUser(padded))
        } else aes256Key(pw)

        /**
         * A 5-byte password gives those 5 bytes plus the first 27 PAD bytes; longer input is cut
         * to 32.
         */
        private fun pad(pw: ByteArray): ByteArray = pw.copyOf(minOf(32, pw.size)) + PAD.copyOf(32 - minOf(32, pw.size))

        private fun md5(vararg parts: ByteArray): ByteArray {
            val m = MessageDigest.getInstance("MD5"); for (p in parts) m.update(p); return m.digest()
        }
        /**
         * Little-endian order, so P = -4 becomes FC FF FF FF.
         */
        private fun le32(x: Int) = byteArrayOf(x.toByte(), (x shr 8).toByte(), (x shr 16).toByte(), (x shr 24).toByte())

        /** R2–R4 user password: computed /U must match stored /U (16 bytes for R3+, 32 for R2). */
        private fun userKey(padded: ByteArray): ByteArray? {
            // Only R4 and later with EncryptMetadata false add four 0xFF bytes to the hash input.
            val meta = if (r >= 4 && !encryptMeta) byteArrayOf(-1, -1, -1, -1) else ByteArray(0)
            var k = md5(padded, o.copyOf(32), le32(p), id0, meta).copyOf(lenBytes)
            // R3 and later rehash 50 more times, each time truncating to the key length.
            if (r >= 3) repeat(50) { k = md5(k).copyOf(lenBytes) }
            return if (r == 2) {
                if (rc4(k, PAD).contentEquals(u.copyOf(32))) k else null
            } else {
                // The result of 20 RC4 passes, each using the key XORed with the pass number, is
                // compared against only the first 16 bytes of /U.
                var x = rc4(k, md5(PAD, id0))
                for (i in 1..19) x = rc4(ByteArray(k.size) { (k[it].toInt() xor i).toByte() }, x)
                if (x.contentEquals(u.copyOf(16))) k else null
            }
        }

        /** Recover the padded user password from /O and the padded owner password (R2–R4 owner path). */
        private fun ownerToUser(padded: ByteArray): ByteArray {
            // The owner key is hashed at full MD5 length and truncated only after the extra
            // rounds.
            var k = md5(padded); if (r >= 3) repeat(50) { k = md5(k) }
            k = k.copyOf(lenBytes)
            var x = o.copyOf(32)
            if (r == 2) x = rc4(k, x)
            else for (i in 19 downTo 0) x = rc4(ByteArray(k.size) { (k[it].toInt() xor i).toByte() }, x)
            return x
        }

        /** R5/R6 AESV3 password check against /U, then /O, then decrypt the file key from /UE or /OE. */
        private fun aes256Key(pw: CharArray): ByteArray? {
            // The password is encoded as UTF-8 and cut to at most 127 bytes.
            val uPw = String(pw).toByteArray(Charsets.UTF_8).copyOf(minOf(127, String(pw).toByteArray(Charsets.UTF_8).size))
            if (u.size < 48 || o.size < 48) return null
            // /U holds a 32-byte hash, then an 8-byte validation salt, then an 8-byte key salt; /O
            // uses the same layout.
            val uValID = u.copyOfRange(32, 40); val uKeySalt = u.copyOfRange(40, 48); val uHash = u.copyOf(32)
            // Uses a zero IV and decrypts the first 32 bytes of /UE or /OE; any cipher error
            // becomes null.
            fun aesNoIv(k: ByteArray, data: ByteArray): ByteArray? = runCatching {   // NoPadding: the file key is exactly 32 bytes
                Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(ByteArray(16))) }.doFinal(data.copyOf(32))
            }.getOrNull()
            return when {
                hash(uPw, uValID, ByteArray(0)).contentEquals(uHash) ->
                    ue?.let { aesNoIv(hash(uPw, uKeySalt, ByteArray(0)), it) }
                // The owner check mixes the 48-byte /U into the hash, so it gives a different
                // result from the user check with the same password.
                hash(uPw, o.copyOfRange(32, 40), u.copyOf(48)).contentEquals(o.copyOf(32)) ->
                    oe?.let { aesNoIv(hash(uPw, o.copyOfRange(40, 48), u.copyOf(48)), it) }
                else -> null
            }
        }

        /** Algorithm 2.B for R6 (Algorithm 2.A when R5). */
        private fun hash(pw: ByteArray, salt: ByteArray, udata: ByteArray): ByteArray {
            fun sha(a: ByteArray, algo: String) = MessageDigest.getInstance(algo).digest(a)
            var k: ByteArray = sha(pw + salt + udata, "SHA-256")
            // R5 stops after one SHA-256 hash of password, salt and user data.
            if (r == 5) return k
            var e: ByteArray
            var i = 0
            do {
                val k1 = pw + k + udata
                // The AES input is k1 repeated 64 times, so it is always a whole number of 16-byte
                // blocks.
                val k1r = ByteArray(k1.size * 64).also { big -> for (j in 0 until 64) System.arraycopy(k1, 0, big, j * k1.size, k1.size) }
                e = Cipher.getInstance("AES/CBC/NoPadding").apply {
                    // The AES key is the first 16 bytes of k and the IV is the next 16 bytes.
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(k.copyOf(16), "AES"), IvParameterSpec(k.copyOfRange(16, 32)))
                }.doFinal(k1r)
                // The first 16 bytes of e pick the next digest; a byte sum of 301 gives 301 % 3 =
                // 1, so SHA-384 is used.
                val mod3 = (0 until 16).sumOf { e[it].toInt() and 0xFF } % 3
                k = sha(e, when (mod3) { 0 -> "SHA-256"; 1 -> "SHA-384"; else -> "SHA-512" })
                i++
            } while (i < 64 || (e.last().toInt() and 0xFF) > i - 32)
            // SHA-384 and SHA-512 results are cut to 32 bytes.
            return k.copyOf(32)
        }

        private fun objKey(key: ByteArray, num: Int, gen: Int, aes: Boolean): ByteArray {
            // R5 and R6 use the file key for every object, with no per-object derivation.
            if (r >= 5) return key
            val ext = if (aes) byteArrayOf('s'.code.toByte(), 'A'.code.toByte(), 'l'.code.toByte(), 'T'.code.toByte()) else ByteArray(0)
            // The hash input is the 3 low bytes of num and the 2 low bytes of gen; a 5-byte file
            // key gives a 10-byte object key, and 16 bytes is the cap.
            return md5(key, byteArrayOf(num.toByte(), (num shr 8).toByte(), (num shr 16).toByte(), gen.toByte(), (gen shr 8).toByte()), ext)
                .copyOf(minOf(key.size + 5, 16))
        }

        private fun decryptBytes(data: ByteArray, k: ByteArray, aes: Boolean): ByteArray {
            if (!aes) return rc4(k, data)
            // AES data starts with a 16-byte IV, so shorter data decrypts to nothing.
            if (data.size < 16) return ByteArray(0)
            val iv = data.copyOf(16); val body = data.copyOfRange(16, data.size)
            return if (body.isEmpty()) ByteArray(0) else runCatching {
                Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(iv)) }.doFinal(body)
            }.getOrElse {
                // If the padding check fails, only whole blocks are decrypted without padding, for
                // example 32 of 37 body bytes; if that also fails, the result is empty.
                runCatching {
                    Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(iv)) }
                        .doFinal(body.copyOf(body.size / 16 * 16))
                }.getOrDefault(ByteArray(0))
            }
        }

        /**
         * Streams whose method is Identity or None are returned unchanged.
         */
        fun stream(data: ByteArray, num: Int, gen: Int, key: ByteArray): ByteArray =
            if (stmIdentity) data else decryptBytes(data, objKey(key, num, gen, stmAes), stmAes)

        /**
         * One object key is used for every string nested inside the object.
         */
        fun strings(o: PObj, num: Int, gen: Int, key: ByteArray): PObj =
            if (strIdentity) o else { val k = objKey(key, num, gen, strAes); walkStrings(k, o, 0) }

        private fun rc4(k: ByteArray, data: ByteArray): ByteArray {
            val s = IntArray(256) { it }
            var j = 0
            // Key scheduling: a 256-entry permutation is shuffled by the key bytes, repeating the
            // key as needed.
            for (i in 0 until 256) { j = (j + s[i] + (k[i % k.size].toInt() and 0xFF)) and 0xFF; val t = s[i]; s[i] = s[j]; s[j] = t }
            var i0 = 0; j = 0; val out = ByteArray(data.size)
            // Each data byte is XORed with the next keystream byte, so the same call both encrypts
            // and decrypts.
            for (x in data.indices) { i0 = (i0 + 1) and 0xFF; j = (j + s[i0]) and 0xFF; val t = s[i0]; s[i0] = s[j]; s[j] = t
                out[x] = (data[x].toInt() xor s[(s[i0] + s[j]) and 0xFF]).toByte() }
            return out
        }

        private fun walkStrings(k: ByteArray, x: PObj, depth: Int): PObj {
            // Anything nested more than 64 levels deep is returned undecrypted.
            if (depth > 64) return x
            return when (x) {
                is PStr -> PStr(decryptBytes(x.bytes, k, strAes), x.hex)
                is PArr -> PArr(x.items.mapTo(ArrayList()) { walkStrings(k, it, depth + 1) })
                is PDict -> PDict(LinkedHashMap<String, PObj>().also { m -> for ((kk, v) in x.map) m[kk] = walkStrings(k, v, depth + 1) })
                else -> x
            }
        }

        companion object {
            private val PAD: ByteArray = byteArrayOf(
                0x28, 0xBF.toByte(), 0x4E, 0x5E, 0x4E, 0x75, 0x8A.toByte(), 0x41, 0x64, 0x00, 0x4E, 0x56, 0xFF.toByte(), 0xFA.toByte(), 0x01, 0x08,
                0x2E, 0x2E, 0x00, 0xB6.toByte(), 0xD0.toByte(), 0x68, 0x3E, 0x80.toByte(), 0x2F, 0x0C, 0xA9.toByte(), 0xFE.toByte(), 0x64, 0x53, 0x69, 0x7A,
            )

            fun create(enc: PDict, id0: ByteArray): Handler {
                val filterName = (enc["Filter"] as? PName)?.name
                // A missing /Filter gives the code pdf_security_none.
                if (filterName != "Standard") throw Unsupported("pdf_security_${filterName ?: "none"}")
                val v = (enc["V"] as? PNum)?.long?.toInt() ?: 0
                // A missing /V counts as 0 and a missing /R as 2.
                val r = (enc["R"] as? PNum)?.long?.toInt() ?: 2
                if (r !in 2..6) throw Unsupported("pdf_security_r$r")
                // Without /Length, V4 takes the key length from the StmF crypt filter (a value of 16
                // or less counts bytes, as Acrobat writes it), else 128 bits; V1-V3 take 40 bits.
                val len = (enc["Length"] as? PNum)?.long?.toInt() ?: if (v == 4) {
                    val cf = (enc["CF"] as? PDict)?.get((enc["StmF"] as? PName)?.name ?: "") as? PDict
                    (cf?.get("Length") as? PNum)?.long?.toInt()?.let { if (it <= 16) it * 8 else it } ?: 128
                } else 40
                val o = (enc["O"] as? PStr)?.bytes ?: throw Unsupported("pdf_security_no_o")
                val u = (enc["U"] as? PStr)?.bytes ?: throw Unsupported("pdf_security_no_u")
                // A missing /P is treated as -1 in the key hash.
                val p = (enc["P"] as? PNum)?.long?.toInt() ?: -1
                val encryptMeta = (enc["EncryptMetadata"] as? PBool)?.v ?: true
                val stm = cryptFilterMethod(v, enc, "StmF"); val str = cryptFilterMethod(v, enc, "StrF")
                // R2 always uses 5 bytes; R3 with Length 128 gives 16, Length 40 gives 5, and
                // Length 256 is capped at 16.
                val keyLen = if (r >= 5) 32 else if (r == 2) 5 else (len / 8).coerceIn(5, 16)
                return Handler(v, r, keyLen, o, u, p, id0, encryptMeta,
                    (enc["OE"] as? PStr)?.bytes, (enc["UE"] as? PStr)?.bytes,
                    isAesMethod(str), isAesMethod(stm),
                    str == "Identity" || str == "None", stm == "Identity" || stm == "None")
            }

            /**
             * Returns the method name: V2 for V below 4 or an undefined filter, Identity if the
             * name is missing, and None if the filter has no CFM.
             */
            private fun cryptFilterMethod(v: Int, enc: PDict, nameKey: String): String {
                if (v < 4) return "V2"
                val name = (enc[nameKey] as? PName)?.name ?: "Identity"
                if (name == "Identity") return "Identity"
                val cf = ((enc["CF"] as? PDict)?.get(name) as? PDict) ?: return "V2"
                return (cf["CFM"] as? PName)?.name ?: "None"
            }
            /**
             * Any other method, including V2, is decrypted with RC4.
             */
            private fun isAesMethod(c: String) = c == "AESV2" || c == "AESV3"
        }
    }
}
