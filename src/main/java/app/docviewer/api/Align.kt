/*
 * Horizontal alignment values; Block.Table and Block.Image default to LEFT.
 */
package app.docviewer.api

enum class Align { LEFT, CENTER, RIGHT, JUSTIFY, DISTRIBUTE }
