/*
 * Inclusive rectangle from row r1 to r2 and column c1 to c2; contains takes a (row, column) pair.
 */
package app.docviewer.api

data class CellRange(val r1: Int, val c1: Int, val r2: Int, val c2: Int) {
    fun contains(rc: Pair<Int, Int>) = rc.first in r1..r2 && rc.second in c1..c2
}
