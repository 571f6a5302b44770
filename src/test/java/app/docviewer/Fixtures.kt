/*
 * Builds small documents in memory and opens them through the same detect-then-open path the
 * viewer uses. zip writes named text entries in the order given. docx and hwpx wrap each string as
 * one paragraph holding one run, inside the minimal XML each format needs. openDoc and plainText
 * pass such bytes to DocumentOpener. Paragraph strings are spliced into the XML without escaping,
 * so callers can place markup inside them.
 */
package app.docviewer

import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.OpenedDocument
import app.docviewer.engines.DocumentOpener
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip archive of the given text parts, in order. */
fun zip(vararg parts: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    // use closes the ZipOutputStream, which writes the archive's central directory, before out is
    // read, so the returned bytes form a complete archive.
    ZipOutputStream(out).use { z ->
        for ((name, text) in parts) {
            z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
        }
    }
    return out.toByteArray()
}

/** Detects and opens [bytes] as the viewer does. */
fun openDoc(name: String, bytes: ByteArray): OpenedDocument {
    val opener = DocumentOpener()
    val src = ByteArraySource(bytes)
    // open gets a null password and a fresh CancelToken that nothing here cancels.
    return opener.open(src, opener.detect(name, null, src), name, null, CancelToken())
}

/**
 * Throws a cast error if the bytes open as anything other than a flow document.
 */
fun plainText(name: String, bytes: ByteArray): String =
    (openDoc(name, bytes) as OpenedDocument.Flow).document.plainText()

const val W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

fun docx(vararg paras: String): ByteArray = zip(
    "word/document.xml" to """<?xml version="1.0" encoding="UTF-8"?><w:document xmlns:w="$W_NS"><w:body>""" +
        paras.joinToString("") { "<w:p><w:r><w:t>$it</w:t></w:r></w:p>" } + "</w:body></w:document>",
)

fun hwpx(vararg paras: String): ByteArray = zip(
    "mimetype" to "application/hwp+zip",
    "Contents/header.xml" to """<hh:head xmlns:hh="http://www.hancom.co.kr/hwpml/2011/head"/>""",
    "Contents/section0.xml" to """<hs:sec xmlns:hs="http://www.hancom.co.kr/hwpml/2011/section" """ +
        """xmlns:hp="http://www.hancom.co.kr/hwpml/2011/paragraph">""" +
        paras.joinToString("") { "<hp:p><hp:run><hp:t>$it</hp:t></hp:run></hp:p>" } + "</hs:sec>",
)
