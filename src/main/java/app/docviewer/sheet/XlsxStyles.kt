/*
 * Parses a spreadsheet styles XML string in one pass with a pull reader and builds a flat list of
 * cell styles, one for each xf inside cellXfs. Number formats, fonts, fills and borders go into
 * lookup lists as their elements close. Each cellXfs xf resolves its ids against those lists when
 * it starts, so those sections must come before cellXfs in the text. Running variables hold the
 * font, fill or border being built, and the current section name limits which child elements may
 * change them.
 */
package app.docviewer.sheet

import app.docviewer.api.CellStyle
import app.docviewer.api.ExcelNumberFormat
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import app.docviewer.file.XmlReader

/**
 * Parse `xl/styles.xml` into a flat list of [CellStyle] — one per `cellXfs`
 * entry.
 */
class XlsxStyles(val xfs: List<CellStyle>) {

    companion object {
        val EMPTY = XlsxStyles(emptyList())

        /** The office theme palette, indexed by a colour's `theme` attribute.
         *  (lt1, dk1, lt2, dk2, accent1..6, then the standard hlink colours.) */
        private val THEME = intArrayOf(
            0xFFFFFF, 0x000000, 0xE7E6E6, 0x44546A, 0x4472C4, 0xED7D31,
            0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47, 0x0563C1, 0x954F72,
        )

        /** Resolve the current element's colour — `rgb`, `theme` or `indexed`. */
        fun color(x: XmlReader): Int? {
            // Hex of six or fewer digits gets a full alpha byte ORed in, so "FF0000" becomes
            // 0xFFFF0000, while eight digits such as "80FF0000" keep their own top byte.
            x.attr("rgb")?.let {
                // An rgb value that is not hex returns null at once, and theme and indexed are not
                // tried.
                val v = it.toLongOrNull(16) ?: return null
                // toInt keeps only the low 32 bits of the Long, which hold the whole colour.
                return (if (it.length <= 6) v or 0xFF000000L else v).toInt()
            }
            // An out-of-range theme index falls through to `indexed`.
            x.attr("theme")?.toIntOrNull()?.let { THEME.getOrNull(it)?.let { rgb -> return rgb or (0xFF shl 24) } }
            // The result of XlsPalette.color is returned unchanged.
            x.attr("indexed")?.toIntOrNull()?.let { return XlsPalette.color(it, null) }
            // No usable attribute gives null, and callers then keep the colour they already had.
            return null
        }

        fun parse(t: String): XlsxStyles {
            data class Font(
                val b: Boolean, val i: Boolean, val u: Boolean, val s: Boolean,
                val sz: Float, val color: Int,
            )

            // Keyed by numFmtId; a later numFmt with the same id replaces the earlier one.
            val numFmts = HashMap<Int, String>()
            val fonts = ArrayList<Font>()
            // Stays 0 when the pattern is none or the fill has no fgColor.
            val fills = ArrayList<Int>()                  // solid-fill colour per fill
            val borders = ArrayList<BooleanArray>()       // [left,right,top,bottom] per border
            val xfs = ArrayList<CellStyle>()

            // Running state for the element currently being parsed.
            var section = ""
            var fb = false; var fi = false; var fu = false; var fs = false
            // These defaults, size 11 and opaque black, are restored at each font start.
            var fsz = 11f; var fc = 0xFF000000.toInt()
            var fill = 0; var patternNone = true
            // A new array is made at each border start because the borders list stores this array
            // itself; reusing one array would make every stored border the same.
            var border = BooleanArray(4)               // l, r, t, b
            var borderSide = -1
            // Non-null only between the start and end of a cellXfs xf, so alignment elements
            // elsewhere are ignored.
            var curXf: CellStyle? = null

            val x = XmlReader(t)
            while (x.next() != XmlReader.Ev.EOF) {
                when (x.event) {
                    // Section checks keep font, fill and border elements under dxfs or
                    // cellStyleXfs out of the lists, which would otherwise shift their ids.
                    XmlReader.Ev.START -> when (x.name) {
                        "fonts", "fills", "borders", "cellXfs", "cellStyleXfs", "dxfs" -> section = x.name
                        in setOf("font", "fill", "border", "xf") -> {
                            when (x.name) {
                                "font" -> if (section == "fonts") { fb = false; fi = false; fu = false; fs = false; fsz = 11f; fc = 0xFF000000.toInt() }
                                "fill" -> if (section == "fills") { fill = 0; patternNone = true }
                                "border" -> if (section == "borders") border = BooleanArray(4)
                                "xf" -> if (section == "cellXfs") {
                                    // A missing or non-numeric id becomes 0, and an id past the
                                    // end of a list gives null from getOrNull, so defaults are
                                    // used.
                                    val nf = x.attr("numFmtId")?.toIntOrNull() ?: 0
                                    val f = fonts.getOrNull(x.attr("fontId")?.toIntOrNull() ?: 0)
                                    val fl = fills.getOrNull(x.attr("fillId")?.toIntOrNull() ?: 0) ?: 0
                                    val bd = borders.getOrNull(x.attr("borderId")?.toIntOrNull() ?: 0) ?: BooleanArray(4)
                                    // The format code comes from a custom numFmt first, then the
                                    // built-in table, then "General"; an id found in neither gives
                                    // "General".
                                    curXf = CellStyle(
                                        numFmts[nf] ?: ExcelNumberFormat.BUILTIN[nf] ?: "General",
                                        f?.b ?: false, f?.i ?: false, f?.u ?: false, f?.s ?: false,
                                        f?.color ?: 0xFF000000.toInt(), f?.sz ?: 11f, fl,
                                        borderLeft = bd[0], borderRight = bd[1], borderTop = bd[2], borderBottom = bd[3],
                                    )
                                    // Added at once, so an xf's index in xfs equals its position
                                    // within cellXfs.
                                    xfs.add(curXf)
                                }
                            }
                        }
                        "numFmt" -> {
                            val id = x.attr("numFmtId")?.toIntOrNull()
                            val code = x.attr("formatCode")
                            // A numFmt that lacks either attribute is skipped.
                            if (id != null && code != null) numFmts[id] = code
                        }
                        "b" -> if (section == "fonts") fb = x.attr("val").let { it == null || it == "1" || it == "true" }
                        "i" -> if (section == "fonts") fi = x.attr("val").let { it == null || it == "1" || it == "true" }
                        "u" -> if (section == "fonts") fu = x.attr("val") != "none"
                        "strike" -> if (section == "fonts") fs = x.attr("val").let { it == null || it == "1" || it == "true" }
                        "sz" -> if (section == "fonts") fsz = x.attr("val")?.toFloatOrNull() ?: 11f
                        "color" -> if (section == "fonts") color(x)?.let { fc = it }
                        "patternFill" -> if (section == "fills") patternNone = x.attr("patternType").let { it == null || it == "none" }
                        "fgColor" -> if (section == "fills" && !patternNone) color(x)?.let { fill = it }
                        "left", "start" -> if (section == "borders") { borderSide = 0; if (x.attr("style") != null) border[0] = true }
                        "right", "end" -> if (section == "borders") { borderSide = 1; if (x.attr("style") != null) border[1] = true }
                        "top" -> if (section == "borders") { if (x.attr("style") != null) border[2] = true }
                        "bottom" -> if (section == "borders") { if (x.attr("style") != null) border[3] = true }
                        "alignment" -> if (section == "cellXfs" && curXf != null) {
                            // Any other or missing horizontal value gives GENERAL.
                            val h = when (x.attr("horizontal")) {
                                "center", "centerContinuous" -> HAlign.CENTER
                                "right" -> HAlign.RIGHT
                                "left" -> HAlign.LEFT
                                "justify", "distributed" -> HAlign.JUSTIFY
                                "fill" -> HAlign.FILL
                                else -> HAlign.GENERAL
                            }
                            // Any other value, including a missing one, gives BOTTOM.
                            val v = when (x.attr("vertical")) {
                                "top" -> VAlign.TOP
                                "center" -> VAlign.CENTER
                                else -> VAlign.BOTTOM
                            }
                            // wrap is true only for "1" or "true", so a missing wrapText turns it
                            // off.
                            val aligned = curXf.copy(
                                hAlign = h, vAlign = v,
                                wrap = x.attr("wrapText").let { it == "1" || it == "true" },
                            )
                            // The current xf is always the last entry, because curXf is set only
                            // right after it is added.
                            xfs[xfs.size - 1] = aligned
                            curXf = aligned
                        }
                    }
                    // Fonts, fills and borders are stored on their end tags, after their child
                    // elements have updated the running values.
                    XmlReader.Ev.END -> when (x.name) {
                        "font" -> if (section == "fonts") fonts.add(Font(fb, fi, fu, fs, fsz, fc))
                        "fill" -> if (section == "fills") fills.add(fill)
                        "border" -> if (section == "borders") borders.add(border)
                        "xf" -> curXf = null
                        "fonts", "fills", "borders", "cellXfs", "cellStyleXfs", "dxfs" -> section = ""
                    }
                    else -> {}
                }
            }
            // A text with no cellXfs gives an empty list.
            return XlsxStyles(xfs)
        }
    }
}
