/*
 * A mutable PDF dictionary that keeps keys in insertion order. copy shares the values.
 */
package app.docviewer.edit.pdf

class PDict(val map: LinkedHashMap<String, PObj> = LinkedHashMap()) : PObj {
    operator fun get(k: String): PObj? = map[k]
    operator fun set(k: String, v: PObj) { map[k] = v }
    fun copy(): PDict = PDict(LinkedHashMap(map))
}
