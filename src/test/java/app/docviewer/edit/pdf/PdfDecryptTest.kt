/*
 * Decrypts PdfTestFiles' protected PDFs with PdfDecrypt, using both the user and owner password.
 * The cases are RC4-128, AES-128 whose key length appears only in the crypt filter, and AES-256.
 * Each output must load with no /Encrypt in its trailer, keep the escaped font-name key, and give
 * PDFBox the same page text. A wrong password throws WrongPassword.
 */
package app.docviewer.edit.pdf

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PdfDecryptTest {

    @Test
    fun decryptsRc4AndAesWithUserOrOwnerPassword() {
        for ((pdf, password) in listOf(
            PdfTestFiles.encrypted(128, aes = false) to PdfTestFiles.USER,
            PdfTestFiles.aes128KeyLengthInCryptFilter() to PdfTestFiles.OWNER,
            PdfTestFiles.encrypted(256, aes = true) to PdfTestFiles.USER,
            PdfTestFiles.encrypted(256, aes = true) to PdfTestFiles.OWNER,
        )) {
            assertTrue(PdfDecrypt.isEncrypted(pdf))
            val out = PdfDecrypt.decrypt(pdf, password.toCharArray())
            val doc = PdfDocument.load(out)
            assertNull(doc.trailer["Encrypt"])
            // The font key survives as the same Latin-1 name.
            val res = (doc.get(doc.pages[0].ref.num) as PDict)["Resources"] as PDict
            // The name /Caf#E9 must come back as the same Latin-1 key, so the key set equals FONT
            // exactly.
            assertEquals(setOf(PdfTestFiles.FONT), (res["Font"] as PDict).map.keys)
            assertEquals(listOf("Pageone", "Pagetwo"), PdfTestFiles.pageTexts(out))
        }
    }

    @Test
    fun wrongPasswordIsRefused() {
        assertThrows<PdfDecrypt.WrongPassword> { PdfDecrypt.decrypt(PdfTestFiles.encrypted(256, aes = true), "nope".toCharArray()) }
    }
}
