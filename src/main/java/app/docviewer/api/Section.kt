package app.docviewer.api

/** One page entry: its setup, body blocks and page-level extras. */
data class Section(
    val page: PageSetup,
    val blocks: List<Block>,
    /** Running header/footer lists (empty = none). */
    val header: List<Block> = emptyList(),
    val footer: List<Block> = emptyList(),
    /** Footnote/endnote content for THIS page. [marker, inline blocks] */
    val notes: List<Pair<String, List<Block>>> = emptyList(),
    /** EVEN-page header/footer override (w:evenAndOddHeaders) — null = same as odd. */
    val headerEven: List<Block>? = null,
    val footerEven: List<Block>? = null,
    /** FIRST-page-of-section override (w:titlePg) — null = the odd/even choice applies. */
    val headerFirst: List<Block>? = null,
    val footerFirst: List<Block>? = null,
    /** Section-scoped paragraph visibility for this page: (blockIdx, h) =
     *  block renders as rows [0,h). */
    val pageHides: List<Pair<Int, Int>> = emptyList(),
    /** Header/footer row overrides for header/footer paragraphs on THIS page. */
    val hfChanges: List<HfChange> = emptyList(),
) {
    /** The header a page uses: the first-page variant when [first] is set and one
     *  exists, else the EVEN variant on an even [pageNo] when defined, else the
     *  primary header. [footerFor] picks footers the same way. */
    fun headerFor(pageNo: Int, first: Boolean = false): List<Block> = when {
        // The first-page variant wins even on an even page; when first is set but headerFirst is
        // null, the odd/even choice below still applies.
        first && headerFirst != null -> headerFirst
        // Parity picks the variant: pages 2 and 4 take headerEven, pages 1 and 3 the primary
        // header; a null headerEven falls back to header.
        pageNo % 2 == 0 -> headerEven ?: header
        else -> header
    }
    /**
     * Mirrors headerFor branch for branch, so change both together.
     */
    fun footerFor(pageNo: Int, first: Boolean = false): List<Block> = when {
        first && footerFirst != null -> footerFirst
        pageNo % 2 == 0 -> footerEven ?: footer
        else -> footer
    }
}
