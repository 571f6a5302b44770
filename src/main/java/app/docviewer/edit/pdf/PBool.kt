/*
 * Wraps a Boolean as a PObj with value equality.
 */
package app.docviewer.edit.pdf

data class PBool(val v: Boolean) : PObj
