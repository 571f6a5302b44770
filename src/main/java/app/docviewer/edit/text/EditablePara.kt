/*
 * Holds one paragraph's id, its plain text, and a where string.
 */
package app.docviewer.edit.text

data class EditablePara(val id: Int, val text: String, val where: String)
