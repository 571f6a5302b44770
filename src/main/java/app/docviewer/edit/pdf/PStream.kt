/*
 * Pairs a stream dictionary with its data bytes as one PObj.
 */
package app.docviewer.edit.pdf

class PStream(val dict: PDict, val data: ByteArray) : PObj
