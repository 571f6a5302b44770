package app.docviewer.edit.pdf

/** A PDF object as read by [PdfLexer] and written by [PdfWriter]. */
sealed interface PObj
