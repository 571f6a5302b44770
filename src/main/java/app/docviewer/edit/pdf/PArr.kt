package app.docviewer.edit.pdf

/**
 * Plain class: equality is identity; items are changed in place.
 */
class PArr(val items: MutableList<PObj> = mutableListOf()) : PObj
