/*
 * A single shared PObj instance standing for a null value.
 */
package app.docviewer.edit.pdf

data object PNull : PObj
