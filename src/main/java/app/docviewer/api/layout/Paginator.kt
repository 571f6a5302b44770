/*
 * Turns a FlowDocument into a list of LaidOutPage in two passes. In the first pass, for each
 * section, layoutBlocks turns the blocks (the body, then a separator notice and the footnotes)
 * into Items: one per paragraph line, image, page-break marker or table row group. paginate then
 * stacks those Items by y into RawPages, starting a new page on breakBefore or on overflow, and
 * slicing any Item taller than a page by op position. In the second pass, each RawPage gets its
 * header laid out above the body ops and its footer below them. The pageNo and totalPages fields
 * are shared state: Field inlines read them during atomize, so header and footer fields see the
 * current page, while body fields read whatever values the fields held during the first pass.
 */
package app.docviewer.api.layout

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.DocError
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.HfChange
import app.docviewer.api.Inline
import app.docviewer.api.Limits
import app.docviewer.api.LineSpacing
import app.docviewer.api.ParaStyle
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.VAlign

/** Whether [ch] is a wide glyph: CJK, Hangul or a fullwidth form. */
fun isWide(ch: Char): Boolean {
    // Works on single UTF-16 units, so a character outside the Basic Multilingual Plane (a
    // surrogate half) never matches. ApproxMeasurer uses this test to give a character a full em
    // of width.
    val c = ch.code
    return c in 0x1100..0x11FF    // Hangul Jamo
        || c in 0x2E80..0x9FFF    // CJK Radicals + Unified Ideographs
        || c in 0xAC00..0xD7A3    // Hangul Syllables
        || c in 0xF900..0xFAFF    // CJK Compatibility Ideographs
        || c in 0xFF00..0xFF60    // Fullwidth Forms
        || c in 0x3130..0x318F    // Hangul Compatibility Jamo
}

/** Stricter variant of [isWide]: CJK ideographs and kana only, without Hangul
 *  and fullwidth forms. */
internal fun isIdeographic(ch: Char): Boolean {
    // Kana (U+3040 to U+30FF) lies inside the first range and so counts here, while Hangul does
    // not. splitWords uses this test to make each such character its own word.
    val c = ch.code
    return (c in 0x2E80..0x9FFF && c !in 0x3130..0x318F) // CJK Radicals + Unified Ideographs
        || c in 0xF900..0xFAFF                              // CJK Compatibility Ideographs
}

/** Return a copy of this section with its header (or footer) changed as [h] describes.
 *  Apply 1 sets the even-page variant, apply 2 sets the main one while even pages keep
 *  their previous content, anything else sets the main one and clears the variants.
 *  The first-page variant is cleared in every case. */
internal fun Section.with(h: HfChange): Section = if (h.header) when (h.apply) {
    // Apply 1 touches only the even-page header; the main header stays as it was.
    1 -> copy(headerEven = h.blocks, headerFirst = null)
    // If there was no even variant yet, the old main header becomes it. Example: header A with no
    // even variant, changed to B, gives main B and even A.
    2 -> copy(header = h.blocks, headerEven = headerEven ?: header, headerFirst = null)
    else -> copy(header = h.blocks, headerFirst = null, headerEven = null)
} else when (h.apply) {
    1 -> copy(footerEven = h.blocks, footerFirst = null)
    2 -> copy(footer = h.blocks, footerEven = footerEven ?: footer, footerFirst = null)
    else -> copy(footer = h.blocks, footerFirst = null, footerEven = null)
}

// ═══════════════════════════════════════════════
//  Line and page breaking. Measures the blocks, makes a run of Items and
//  cuts it at the page height. Tables go by row group; too tall an Item is cut at its ops.
// ═══════════════════════════════════════════════

class Paginator(private val m: TextMeasurer,
                private val limits: Limits = Limits.DEFAULT) {

    /**
     * 1-based number of the page whose header or footer is being laid out; atomize reads it for
     * PAGE_NUMBER fields.
     */
    private var pageNo = 0
    /**
     * Set once every RawPage exists, before any header or footer is laid out.
     */
    private var totalPages = 0

    /** Splits the document into pages and lays them out. */
    fun paginate(doc: FlowDocument, cancel: CancelToken? = null): List<LaidOutPage> {
        // Pages from all sections, in order; newPage checks their count against limits.maxPages.
        val raw = ArrayList<RawPage>()
        for (sec in doc.sections) {
            cancel?.check()
            val ps = sec.page
            // Footnotes are stacked after the body, behind a separator line.
            val blocks = if (sec.notes.isEmpty()) sec.blocks else
                sec.blocks + listOf(Block.Notice("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")) +
                    sec.notes.flatMap { n -> prefixNote(n.first, n.second) }
            // One Item list for the whole section; y is the offset from the top of the content
            // area on the current page.
            val items = layoutBlocks(blocks, ps.contentWidth, cancel)
            var cur = ArrayList<DrawOp>(); var y = 0f
            val h = ps.contentHeight
            // Hide bits given for the same block are OR-combined, so entries 1 and 2 for one block
            // give 3 (no header and no footer).
            val hides = HashMap<Int, Int>().apply { for (h in sec.pageHides) merge(h.first, h.second) { a, b -> a or b } }
            val changes = sec.hfChanges.groupBy { it.blockIndex }
            // eff: the effective Section, with the header/footer changes of the blocks passed so far.
            var eff = sec; var hide = 0
            // A block's hides and changes apply only once, at its first Item, even when a
            // paragraph or table spans many Items or pages.
            val seen = HashSet<Int>()
            // Closes the page with the current eff and hide values. hide resets, so its bits
            // affect only the page where the block first appears, while eff carries over to later
            // pages.
            fun newPage() {
                raw.add(RawPage(sec, eff, hide, cur))
                cur = ArrayList(); y = 0f; hide = 0
                if (raw.size > limits.maxPages) throw DocError.ResourceLimit("too_many_pages")
            }
            // Items with block -1 are ignored here.
            fun mark(it: Item) {
                if (it.block < 0) return
                if (!seen.add(it.block)) return
                hides[it.block]?.let { hide = hide or it }
                changes[it.block]?.forEach { c -> eff = eff.with(c) }
            }
            var index = 0
            while (index < items.size) {
                val it = items[index]; index += 1
                // A forced break only starts a new page if the current page already holds
                // something, so a break at the top of a page does not leave an empty page.
                if (it.breakBefore && (y > 0f || cur.isNotEmpty())) newPage()
                // A zero-height Item with no ops is only recorded through mark and takes no space.
                if (it.height <= 0f && it.ops.isEmpty()) { mark(it); continue }   // page-break marker
                // There is 0.5pt of tolerance. Because of the y > 0 test, an Item at the top of a
                // page is always placed there, however tall it is.
                if (y + it.height > h + 0.5f && y > 0f) newPage()
                // Runs after the possible newPage, so the block's hides and header/footer changes
                // land on the page where it is first drawn.
                mark(it)
                // Tall item: its ops are split across pages by position.
                if (it.height > h + 0.5f) {
                    // offset is the Item-local y shown at the current page's top. guard stops the
                    // loop after 1000 slices.
                    var offset = 0f; var rest = it.ops; var guard = 0
                    while (rest.isNotEmpty() && guard++ < 1000) {
                        // This is the Item-local y of the page bottom. Example: h=700, y=100,
                        // offset=0 gives limit 600, so ops ending by 600.5 fit.
                        val limit = offset + (h - y)
                        // An op that starts at the slice top also counts as fitting, so an op
                        // taller than a page is still placed and cannot be carried forward
                        // forever.
                        val (fit, more) = rest.partition { bottomOf(it) <= limit + 0.5f || topOf(it) < offset + 0.01f }
                        // The shift by -offset makes the op at Item-local offset land at page y.
                        for (op in fit) cur.add(op.shift(ps.marginLeft, ps.marginTop + y - offset))
                        rest = more
                        // The next slice starts at the topmost remaining op, on a fresh page where
                        // y is 0. Once everything fits, y advances by the remaining height, capped
                        // at h.
                        if (rest.isNotEmpty()) { newPage(); offset = rest.minOf { topOf(it) } }
                        else y += minOf(it.height - offset, h)
                    }
                } else {
                    // Ops are Item-local, so shifting by the margins plus y gives absolute page
                    // coordinates.
                    for (op in it.ops) cur.add(op.shift(ps.marginLeft, ps.marginTop + y))
                    y += it.height
                }
            }
            // The section's last page is always added, so each section starts on a new page, and a
            // section with no Items still yields one page.
            raw.add(RawPage(sec, eff, hide, cur))
        }
        // Set before the header/footer pass, so total-page fields there read the final count.
        totalPages = raw.size
        // Page numbers, headers and footers (per page)
        return raw.mapIndexed { idx, rp ->
            val sec = rp.sec; val ops = rp.ops
            // Numbering is 1-based and runs on across sections.
            pageNo = idx + 1
            val ps = sec.page
            val all = ArrayList<DrawOp>(ops.size + 16)
            // Reference identity with the previous page's section tells whether this is the
            // section's first page, which selects the first-page variants.
            val first = idx == 0 || raw[idx - 1].sec !== sec
            // hide bits: 1 = no header, 2 = no footer.
            val hdr = if (rp.hide and 1 != 0) emptyList() else rp.eff.headerFor(idx + 1, first)
            // rp.eff holds the changes of every block marked before this page was closed, so a
            // change from a block that starts on this page already applies to its header and
            // footer.
            val ftr = if (rp.hide and 2 != 0) emptyList() else rp.eff.footerFor(idx + 1, first)
            if (hdr.isNotEmpty()) {
                // The header top is headerDistance, but at most marginTop-4 and at least 0.
                // Example: marginTop 30 and headerDistance 36 give 26.
                var y = maxOf(minOf(ps.headerDistance, ps.marginTop - 4f), 0f)
                // Laid out anew for each page because fields depend on pageNo; the Items are
                // stacked downward with no page check.
                for (it in layoutBlocks(hdr, ps.contentWidth, cancel)) {
                    for (op in it.ops) all.add(op.shift(ps.marginLeft, y)); y += it.height
                }
            }
            // Body ops are already in page coordinates. They are added after the header ops and
            // before the footer ops.
            all.addAll(ops)
            if (ftr.isNotEmpty()) {
                val items = layoutBlocks(ftr, ps.contentWidth, cancel)
                // The footer's bottom sits footerDistance (at least 8) above the page edge.
                // Example: heightPt 842, footerDistance 20 and a 30pt footer give 792.
                var y = ps.heightPt - maxOf(ps.footerDistance, 8f) - items.sumOf { it.height.toDouble() }.toFloat()
                // The footer never starts above the bottom-margin line. With marginBottom 72 that
                // line is 770, so 792 stays.
                y = maxOf(y, ps.heightPt - ps.marginBottom)
                for (it in items) { for (op in it.ops) all.add(op.shift(ps.marginLeft, y)); y += it.height }
            }
            LaidOutPage(idx, ps.widthPt, ps.heightPt, all)
        }
    }

    /** Prefixes the note's first paragraph with "mark) ". */
    private fun prefixNote(mark: String, bs: List<Block>): List<Block> {
        // A note with no blocks becomes a paragraph holding just "mark)", without a trailing
        // space.
        if (bs.isEmpty()) return listOf(Block.Paragraph(
            listOf(Inline.Text("$mark)", CharStyle(9f)))))
        val f = bs.first()
        if (f is Block.Paragraph)
            return listOf(f.copy(inlines = listOf(
                Inline.Text("$mark) ", CharStyle(9f))) + f.inlines)) + bs.drop(1)
        // If the first block isn't a Paragraph, the blocks are returned unchanged and the mark is
        // not shown.
        return bs
    }

    // ── op extents ──

    private fun topOf(op: DrawOp): Float = when (op) {
        is DrawOp.Text -> op.baseline - m.ascent(op.style)
        is DrawOp.Line -> minOf(op.y, op.y2)
        else -> op.y
    }
    /**
     * Text reaches from ascent above its baseline to descent below it, and a Line spans both of
     * its y values. These extents decide how tall Items are sliced in paginate.
     */
    private fun bottomOf(op: DrawOp): Float = when (op) {
        is DrawOp.Text -> op.baseline + m.descent(op.style)
        is DrawOp.Rect -> op.y + op.h
        is DrawOp.Line -> maxOf(op.y, op.y2)
        is DrawOp.Image -> op.y + op.h
        is DrawOp.Placeholder -> op.y + op.h
    }

    // ── block item ──

    private fun layoutBlocks(blocks: List<Block>, width: Float, cancel: CancelToken?): List<Item> {
        // Each output Item is tagged with its block's index within this list, which paginate uses
        // to look up hides and header/footer changes.
        val out = ArrayList<Item>()
        for ((bi, b) in blocks.withIndex()) {
            cancel?.check()
            val from = out.size
            when (b) {
                is Block.Paragraph -> out += layoutParagraph(b, width)
                is Block.Table -> out += layoutTable(b, width, cancel)
                is Block.Image -> {
                    // The image is placed at y=1 in an Item 2pt taller, leaving 1pt above and 1pt
                    // below.
                    val (w, h) = fit(b.widthPt, b.heightPt, width)
                    val x = when (b.align) { Align.CENTER -> (width - w) / 2; Align.RIGHT -> width - w; else -> 0f }
                    out += Item(h + 2f, listOf(DrawOp.Image(x, 1f, w, h, b.imageId)))
                }
                // A zero-height Item with no ops and breakBefore set: paginate both breaks the
                // page and records the block.
                Block.PageBreak -> out += Item(0f, emptyList(), breakBefore = true)
                is Block.Notice -> out += layoutParagraph(Block.Paragraph(listOf(
                    Inline.Text(b.text, CharStyle(9f, color = 0xFF666666.toInt())))), width)
            }
            // This also retags Items that layoutTable built with the default -1, including its
            // rebuilt last Item.
            for (k in from until out.size) out[k].block = bi
        }
        return out
    }

    /**
     * Each non-positive dimension is replaced by 100 on its own. Anything wider than maxW is
     * scaled proportionally: 400×200 into 300 gives 300×150.
     */
    private fun fit(w: Float, h: Float, maxW: Float): Pair<Float, Float> {
        val ww = if (w <= 0f) 100f else w; val hh = if (h <= 0f) 100f else h
        return if (ww > maxW) maxW to (hh * maxW / ww) else ww to hh
    }

    // ── inline: flatten → word → line break → per-line composition ──

    private sealed class Atom {
        /**
         * Tab's width is a var because the line breaker sets it from the current column.
         */
        abstract val w: Float
        class Word(val text: String, val style: CharStyle, override val w: Float) : Atom()
        class Space(val text: String, val style: CharStyle, override val w: Float) : Atom()
        class Img(val id: String, override val w: Float, val h: Float) : Atom()
        class Ph(val label: String, override val w: Float, val h: Float) : Atom()
        class Tab(val style: CharStyle) : Atom() { override var w = 0f }
        object Break : Atom() { override val w = 0f }
    }

    /**
     * Field text is the pageNo or totalPages value at the moment of the call. NoteRef marks become
     * superscript words.
     */
    private fun atomize(inl: List<Inline>, maxW: Float): List<Atom> {
        val out = ArrayList<Atom>()
        for (e in inl) when (e) {
            is Inline.Text -> splitWords(e.text, e.style, out, maxW)
            is Inline.Field -> splitWords(
                if (e.kind == FieldKind.PAGE_NUMBER) pageNo.toString() else totalPages.toString(),
                e.style, out, maxW)
            is Inline.NoteRef -> splitWords(e.mark, e.style.copy(superscript = true), out, maxW)
            is Inline.Image -> { val (w, h) = fit(e.widthPt, e.heightPt, maxW); out += Atom.Img(e.imageId, w, h) }
            is Inline.Placeholder -> { val (w, h) = fit(e.widthPt, e.heightPt, maxW); out += Atom.Ph(e.label, w, h) }
            Inline.LineBreak -> out += Atom.Break
            Inline.Tab -> out += Atom.Tab(CharStyle.DEFAULT)
        }
        return out
    }

    /**
     * Atoms keep the original style, but widths are measured with eff (super- and subscript at
     * 0.65 size), matching the size used when the word is drawn.
     */
    private fun splitWords(text: String, st: CharStyle, out: MutableList<Atom>, maxW: Float) {
        val eff = if (st.superscript || st.subscript) st.copy(sizePt = st.sizePt * 0.65f) else st
        val sb = StringBuilder()
        fun flush() {
            if (sb.isEmpty()) return
            val s = sb.toString(); sb.setLength(0)
            val w = m.advance(s, eff)
            if (w <= maxW) { out += Atom.Word(s, st, w); return }
            // Hard-break it at character boundaries.
            var start = 0; var acc = 0f
            for (k in s.indices) {
                val cw = m.advance(s[k].toString(), eff)
                if (acc + cw > maxW && k > start) {
                    val p = s.substring(start, k); out += Atom.Word(p, st, m.advance(p, eff))
                    start = k; acc = 0f
                }
                acc += cw
            }
            if (start < s.length) { val p = s.substring(start); out += Atom.Word(p, st, m.advance(p, eff)) }
        }
        for (ch in text) when {
            // An ASCII space, an ideographic space and a no-break space all become Space atoms and
            // so are all break points.
            ch == ' ' || ch == '　' || ch == '\u00A0' -> { flush(); out += Atom.Space(ch.toString(), st, m.advance(ch.toString(), eff)) }
            ch == '\n' -> { flush(); out += Atom.Break }
            ch == '\t' -> { flush(); out += Atom.Tab(st) }
            isIdeographic(ch) -> { flush(); out += Atom.Word(ch.toString(), st, m.advance(ch.toString(), eff)) } // each CJK char is its own word, so a line-break point
            // Other characters below the space (such as '\r') are dropped.
            ch >= ' ' -> sb.append(ch)
        }
        flush()
    }

    /**
     * One Item per line; spaceBefore goes on the first line and spaceAfter on the last.
     */
    private fun layoutParagraph(p: Block.Paragraph, width: Float): List<Item> {
        val ps = p.style
        val avail = (width - ps.indentLeft - ps.indentRight).coerceAtLeast(20f)
        // Atoms are hard-broken against the first-line width, reduced by any positive firstLine.
        val atoms = atomize(p.inlines, avail - maxOf(0f, ps.firstLine))
        // The style of the first Text inline sets the height of lines without content.
        val baseStyle = p.inlines.firstNotNullOfOrNull { (it as? Inline.Text)?.style }
            ?: CharStyle.DEFAULT
        val items = ArrayList<Item>()
        // line breaking
        val lines = ArrayList<Pair<List<Atom>, Boolean /*hard break*/>>()
        var cur = ArrayList<Atom>(); var curW = 0f; var first = true
        fun lineAvail(isFirst: Boolean) = avail - (if (isFirst) ps.firstLine else 0f).coerceAtLeast(-ps.indentLeft)
        for (a in atoms) {
            // A Break ends the line as hard, and the next line is no longer the first.
            if (a is Atom.Break) { lines.add(cur to true); cur = ArrayList(); curW = 0f; first = false; continue }
            if (a is Atom.Tab) {
                val tabStop = 36f
                val hang = -ps.firstLine   // hanging indent: column where wrapped lines start
                // A hanging tab jumps to the hang column; otherwise the tab goes to the next 36pt
                // stop, at least 4 wide. Example: curW 40 gives 32; curW 70 gives 2, raised to 4.
                a.w = if (first && hang > 0f && curW < hang - 1f) hang - curW   // Word-style hanging tab
                      else (tabStop - (curW % tabStop)).coerceAtLeast(4f)
            }
            // Wrap when the atom would overflow a non-empty line, but never before a Space, so
            // spaces hang at the line end and trailing ones are then stripped.
            if (curW + a.w > lineAvail(first) && cur.isNotEmpty() && a !is Atom.Space) {
                while (cur.isNotEmpty() && cur.last() is Atom.Space) cur.removeAt(cur.size - 1)
                lines.add(cur to false); cur = ArrayList(); curW = 0f; first = false
                // A tab that opens a wrapped line gets a full stop's width.
                if (a is Atom.Tab) a.w = 36f
            }
            // A leading space is dropped after a soft wrap but kept after a hard break or at the
            // start of the paragraph.
            if (cur.isEmpty() && a is Atom.Space && lines.isNotEmpty() && !lines.last().second) continue
            cur.add(a); curW += a.w
        }
        // The last line counts as hard, so JUSTIFY leaves it ragged.
        lines.add(cur to true)

        var y = 0f
        for ((li, pair) in lines.withIndex()) {
            val (la, hard) = pair
            val (lh, asc) = lineMetrics(la, ps, baseStyle)
            val isFirst = li == 0
            val startX = ps.indentLeft + (if (isFirst) ps.firstLine else 0f).coerceAtLeast(-ps.indentLeft)
            val laAvail = lineAvail(isFirst)
            val contentW = la.sumOf { it.w.toDouble() }.toFloat()
            val slack = (laAvail - contentW).coerceAtLeast(0f)
            val spaces = la.count { it is Atom.Space }
            var x = startX + when (ps.align) { Align.CENTER -> slack / 2; Align.RIGHT -> slack; else -> 0f }
            // Example: slack 30 on a justified line with 3 spaces gives each space 10 more points.
            val justify = (ps.align == Align.JUSTIFY && !hard) || ps.align == Align.DISTRIBUTE
            val spaceExtra = if (justify && spaces > 0) slack / spaces else 0f
            // DISTRIBUTE with no spaces spreads the slack between atoms: 5 atoms with slack 20 get
            // 5 points after each atom.
            val charExtra = if (ps.align == Align.DISTRIBUTE && spaces == 0 && la.size > 1)
                slack / (la.size - 1) else 0f
            val ops = ArrayList<DrawOp>()
            // The extra leading is split evenly above and below. Example: lh 24, asc 14, desc 4
            // put the line top at 3 (plus spaceBefore on the first line).
            val y0 = (if (li == 0) ps.spaceBefore else 0f) + (lh - (asc + lineMetrics(la, ps, baseStyle).third)).coerceAtLeast(0f) * 0.5f
            val baseline = y0 + asc
            for (a in la) {
                when (a) {
                    is Atom.Word -> {
                        // The offset uses the original size, while the text is drawn at 0.65 of
                        // it.
                        val dy = if (a.style.superscript) -a.style.sizePt * 0.33f
                                 else if (a.style.subscript) a.style.sizePt * 0.15f else 0f
                        val st = if (a.style.superscript || a.style.subscript)
                                     a.style.copy(sizePt = a.style.sizePt * 0.65f) else a.style
                        // The background rectangle runs from the line's ascent down to this word's
                        // descent.
                        if (a.style.background != 0)
                            ops.add(DrawOp.Rect(x, baseline - asc, a.w, asc + m.descent(a.style), a.style.background))
                        ops.add(DrawOp.Text(x, baseline + dy, a.text, st, a.w))
                        if (a.style.underline)
                            ops.add(DrawOp.Line(x, baseline + 1.5f, x + a.w, baseline + 1.5f, 0.6f, a.style.color))
                        if (a.style.strike)
                            ops.add(DrawOp.Line(x, baseline - a.style.sizePt * 0.3f, x + a.w,
                                baseline - a.style.sizePt * 0.3f, 0.6f, a.style.color))
                    }
                    is Atom.Space -> {
                        // The underline also covers the space added by justification.
                        if (a.style.underline)
                            ops.add(DrawOp.Line(x, baseline + 1.5f, x + a.w + spaceExtra,
                                baseline + 1.5f, 0.6f, a.style.color))
                        x += spaceExtra
                    }
                    is Atom.Img -> ops.add(DrawOp.Image(x, baseline - a.h, a.w, a.h, a.id))
                    is Atom.Ph -> ops.add(DrawOp.Placeholder(x, baseline - a.h, a.w, a.h, a.label))
                    else -> {}
                }
                // Every atom advances x, including a Tab, which draws nothing.
                x += a.w + charExtra
            }
            val lastLine = li == lines.size - 1
            // A one-line paragraph gets both spaceBefore and spaceAfter on its single Item.
            val itemH = lh + (if (li == 0) ps.spaceBefore else 0f) + (if (lastLine) ps.spaceAfter else 0f)
            items.add(Item(itemH, ops, breakBefore = li == 0 && ps.pageBreakBefore, keepWithNext = ps.keepWithNext))
            y += itemH
        }
        return items
    }

    /**
     * Returns the line height, the ascent and the descent.
     */
    private fun lineMetrics(atoms: List<Atom>, ps: ParaStyle, fallback: CharStyle):
        Triple<Float, Float, Float> {
        // Spaces add metrics but do not count as content.
        var asc = 0f; var desc = 0f; var maxSize = 0f; var any = false
        for (a in atoms) when (a) {
            is Atom.Word -> { any = true; asc = maxOf(asc, m.ascent(a.style)); desc = maxOf(desc, m.descent(a.style)); maxSize = maxOf(maxSize, a.style.sizePt) }
            is Atom.Space -> { asc = maxOf(asc, m.ascent(a.style)); desc = maxOf(desc, m.descent(a.style)); maxSize = maxOf(maxSize, a.style.sizePt) }
            is Atom.Img -> { any = true; asc = maxOf(asc, a.h) }
            is Atom.Ph -> { any = true; asc = maxOf(asc, a.h) }
            else -> {}
        }
        // An empty line takes its metrics from the fallback style.
        if (!any && asc == 0f) { asc = m.ascent(fallback); desc = m.descent(fallback); maxSize = fallback.sizePt }
        val natural = asc + desc
        val h = when (ps.lineSpacing.kind) {
            // Example: ascent 11 and descent 3 give natural 14, and 120% of that gives 16.8.
            LineSpacing.Kind.PERCENT -> natural * ps.lineSpacing.value / 100f
            LineSpacing.Kind.PERCENT_OF_FONT -> {
                // max(natural, font size × value). Below 100% natural is scaled down.
                val v = maxOf(natural, maxSize * ps.lineSpacing.value / 100f)
                if (ps.lineSpacing.value < 100f) natural * ps.lineSpacing.value / 100f else v
            }
            // A fixed height ignores the content entirely.
            LineSpacing.Kind.FIXED -> ps.lineSpacing.value
            LineSpacing.Kind.AT_LEAST -> maxOf(ps.lineSpacing.value, natural)
        }
        return Triple(h.coerceAtLeast(1f), asc, desc)
    }

    // ── table ──

    private fun layoutTable(t: Block.Table, width: Float, cancel: CancelToken?): List<Item> {
        // One Item per row group, with a 4pt gap after the last.
        if (t.rows.isEmpty()) return emptyList()
        // The column count is the larger of the declared widths and the furthest cell end (col +
        // colSpan).
        val nCols = maxOf(t.columnWidths.size, t.rows.maxOf { r -> r.cells.maxOfOrNull { it.col + it.colSpan } ?: 0 })
        if (nCols == 0) return emptyList()
        val avail = (width - t.indentLeft).coerceAtLeast(40f)
        // The declared widths are used whole only if every column has a positive one; otherwise
        // each missing or non-positive width becomes an equal share of avail.
        var colW = if (t.columnWidths.size == nCols && t.columnWidths.all { it > 0 }) t.columnWidths.toMutableList()
                   else MutableList(nCols) { t.columnWidths.getOrNull(it)?.takeIf { w -> w > 0 } ?: (avail / nCols) }
        // Columns are only ever scaled down: avail 400 with widths 300 and 300 gives 200 and 200.
        val total = colW.sum(); if (total > avail) { colW = colW.map { it * avail / total }.toMutableList() }
        val tableW = colW.sum()
        val x0 = t.indentLeft + when (t.align) { Align.CENTER -> (avail - tableW) / 2; Align.RIGHT -> avail - tableW; else -> 0f }.coerceAtLeast(0f)
        // cumulative column x
        val colX = FloatArray(nCols + 1).apply { for (i in 0 until nCols) this[i + 1] = this[i] + colW[i] }

        class Laid(val cell: TableCell, val row: Int, val items: List<Item>, val contentH: Float)

        // Measure: lay out every cell.
        val laid = ArrayList<Laid>()
        for ((ri, r) in t.rows.withIndex()) {
            cancel?.check()
            for (c in r.cells) {
                // Cell columns are clamped into the table and cover at least one column: col 5
                // with span 2 in a 4-column table gives columns 3 to 4.
                val c0 = c.col.coerceIn(0, nCols - 1)
                val c1 = (c.col + c.colSpan).coerceIn(c0 + 1, nCols)
                val cw = colX[c1] - colX[c0] - 2 * c.paddingPt
                val items = layoutBlocks(c.blocks, cw.coerceAtLeast(8f), cancel)
                laid.add(Laid(c, ri, items, items.sumOf { it.height.toDouble() }.toFloat()))
            }
        }
        // Rows start at their declared height, at least 6, and only grow from there.
        val rowH = FloatArray(t.rows.size) { maxOf(t.rows[it].heightPt, 6f) }   // height = atleast
        // Unspanned row height: content plus top and bottom padding
        for (l in laid.filter { it.cell.rowSpan <= 1 })
            rowH[l.row] = maxOf(rowH[l.row], l.contentH + 2 * l.cell.paddingPt)
        // rowspan cells: extend last spanned row until capacity
        for (l in laid.filter { it.cell.rowSpan > 1 }) {
            // Any height a spanning cell lacks goes to its last row. Example: rows of 20 and 20
            // with a need of 55 make the last row 35.
            val end = minOf(l.row + l.cell.rowSpan, t.rows.size)
            val have = (l.row until end).sumOf { rowH[it].toDouble() }.toFloat()
            val need = l.contentH + 2 * l.cell.paddingPt
            if (need > have) rowH[end - 1] += need - have
        }
        // Rows joined by a rowspan form one group (one Item), so a page break never splits a spanned cell.
        val rowY = FloatArray(t.rows.size + 1)
        for (i in t.rows.indices) rowY[i + 1] = rowY[i] + rowH[i]
        // groupEnd holds the last row reached by any span starting in each row.
        val groupEnd = IntArray(t.rows.size) { it }
        for (l in laid) {
            val e = minOf(l.row + l.cell.rowSpan - 1, t.rows.size - 1)
            if (e > groupEnd[l.row]) groupEnd[l.row] = e
        }

        val items = ArrayList<Item>()
        var r = 0
        while (r < t.rows.size) {
            // e grows by the spans that start in rows r..e, until it stops changing.
            var e = groupEnd[r]; var k = r
            // Example: row 0 spans to row 1 and row 1 spans to row 3, so rows 0 to 3 form one
            // group.
            while (k <= e) { e = maxOf(e, groupEnd[k]); k++ }
            val gy = rowY[r]
            val ops = ArrayList<DrawOp>()
            // Cell coordinates are relative to the group's top (gy), because the group's ops form
            // one Item.
            for (l in laid.filter { it.row in r..e }) {
                val c = l.cell
                val c0 = c.col.coerceIn(0, nCols - 1); val c1 = (c.col + c.colSpan).coerceIn(c0 + 1, nCols)
                // re is the row after the cell's last row.
                val re = minOf(l.row + c.rowSpan, t.rows.size)
                val x = x0 + colX[c0]; val w = colX[c1] - colX[c0]
                val y = rowY[l.row] - gy; val h = rowY[re] - rowY[l.row]
                if (c.background != 0) ops.add(DrawOp.Rect(x, y, w, h, c.background))
                // vertical alignment
                val dy = when (c.verticalAlign) {
                    VAlign.TOP -> 0f
                    // A negative result (content taller than the cell) is clamped to 0 below.
                    VAlign.CENTER -> (h - 2 * c.paddingPt - l.contentH) / 2
                    VAlign.BOTTOM -> h - 2 * c.paddingPt - l.contentH
                }.coerceAtLeast(0f)
                var cy = y + c.paddingPt + dy
                for (it in l.items) { for (op in it.ops) ops.add(op.shift(x + c.paddingPt, cy)); cy += it.height }
                // Each cell draws its own borders, so a shared edge can be drawn by both cells.
                c.borderTop?.let { ops.add(DrawOp.Line(x, y, x + w, y, it.widthPt, it.color)) }
                c.borderBottom?.let { ops.add(DrawOp.Line(x, y + h, x + w, y + h, it.widthPt, it.color)) }
                c.borderLeft?.let { ops.add(DrawOp.Line(x, y, x, y + h, it.widthPt, it.color)) }
                c.borderRight?.let { ops.add(DrawOp.Line(x + w, y, x + w, y + h, it.widthPt, it.color)) }
            }
            items.add(Item(rowY[e + 1] - gy, ops))
            r = e + 1
        }
        // Space after the table.
        if (items.isNotEmpty()) {
            // The 4pt gap after the table is added to the last group's height.
            val last = items.last(); items[items.size - 1] = Item(last.height + 4f, last.ops)
        }
        return items
    }
}
