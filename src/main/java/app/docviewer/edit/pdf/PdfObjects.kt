/*
 * Shorthand constructors for building PDF object trees, plus an extension that writes a string to
 * a stream one byte per character.
 */
package app.docviewer.edit.pdf

import java.io.ByteArrayOutputStream

fun name(n: String) = PName(n)
fun num(n: Number) = if (n is Double || n is Float) PNum(n.toDouble()) else PNum(n.toLong())
fun arr(vararg o: PObj) = PArr(o.toMutableList())
fun dict(vararg kv: Pair<String, PObj>) = PDict(linkedMapOf(*kv))
fun ByteArrayOutputStream.ascii(s: String) = write(s.toByteArray(Charsets.ISO_8859_1))
