/*
 * Tags a field as either the current page number or the total page count.
 */
package app.docviewer.api

enum class FieldKind { PAGE_NUMBER, TOTAL_PAGES }
