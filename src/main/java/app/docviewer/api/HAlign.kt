/*
 * Enumerates six horizontal alignment modes, from GENERAL through JUSTIFY.
 */
package app.docviewer.api

enum class HAlign { GENERAL, LEFT, CENTER, RIGHT, FILL, JUSTIFY }
