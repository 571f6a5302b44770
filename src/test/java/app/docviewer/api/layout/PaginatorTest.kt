/*
 * Lays out small FlowDocuments with Paginator and ApproxMeasurer, then finds where content lands
 * by searching each page's text and its DrawOp.Text ops. para builds a paragraph from inlines or
 * from plain text in the default style. doc wraps sections with an image provider that always
 * returns null. small is a 200 by 200pt page setup, so a few lines are enough to force a page
 * break.
 */
package app.docviewer.api.layout

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PaginatorTest {
    private fun para(vararg parts: Inline) = Block.Paragraph(parts.toList())
    private fun para(text: String) = para(Inline.Text(text, CharStyle.DEFAULT))
    private fun doc(vararg sections: Section) = FlowDocument(sections.toList(), ImageProvider { null }, emptySet())
    private val small = PageSetup(200f, 200f, 20f, 20f, 20f, 20f, 10f, 10f)

    @Test
    fun `sections lay out into pages with their own setup, header and page number`() {
        val footer = listOf(para(Inline.Text("Page ", CharStyle.DEFAULT), Inline.Field(FieldKind.PAGE_NUMBER, CharStyle.DEFAULT)))
        // 160pt of content height takes 14 lines of 11.2pt: 20 lines need two pages. Spaces at a
        // line end are not drawn.
        val first = Section(small, List(20) { para("line$it") }, header = listOf(para("Head")), footer = footer)
        val second = Section(PageSetup(), listOf(para("closing")), footer = footer)
        // The second section uses the default PageSetup, 595.3pt wide as the width check shows;
        // its page number continues from the first section, giving Page3.
        val pages = Paginator(ApproxMeasurer).paginate(doc(first, second))

        assertEquals(3, pages.size)
        assertEquals(listOf(200f, 200f, 595.3f), pages.map { it.widthPt })
        assertTrue(pages[0].text.startsWith("Head") && pages[0].text.endsWith("Page1"))
        assertTrue(pages[1].text.startsWith("Headline14") && pages[1].text.endsWith("Page2"))
        // The second section has no header, so its only page is its paragraph followed by the
        // footer.
        assertEquals("closingPage3", pages[2].text)
    }

    @Test
    fun `a tall table splits between rows but not inside a chain of row spans`() {
        fun cell(text: String, col: Int, rowSpan: Int = 1) = TableCell(listOf(para(text)), col, rowSpan = rowSpan)
        // A spans rows 0-1, B rows 1-2, C rows 2-3: rows 0-3 (120pt) form one group.
        val rows = listOf(
            TableRow(listOf(cell("A", 0, 2)), 30f), TableRow(listOf(cell("B", 1, 2)), 30f),
            TableRow(listOf(cell("C", 2, 2)), 30f), TableRow(emptyList(), 30f),
        ) + List(6) { TableRow(listOf(cell("r$it", 0)), 30f) }
        // Three 50pt columns; the chained cells sit in columns 0, 1 and 2.
        val table = Block.Table(rows, listOf(50f, 50f, 50f))
        // Four lines above the table leave 115pt on the first page, less than the group's 120pt.
        val sec = Section(small, List(4) { para("p$it") } + table)
        val pages = Paginator(ApproxMeasurer).paginate(doc(sec))

        // Returns the first page that draws exactly the string s, or -1 if no page does.
        val pageOf = { s: String -> pages.indexOfFirst { p -> p.ops.any { it is DrawOp.Text && it.text == s } } }
        // The whole 120pt group moves to page 1 instead of splitting, because only 115pt was left
        // on page 0.
        assertEquals(listOf(1, 1, 1), listOf("A", "B", "C").map(pageOf))
        assertEquals(0, pageOf("p0"))
        // Page 1 has 160 - 120 = 40pt left after the group, room for one 30pt row, so r5 must land
        // on a later page.
        assertTrue(pageOf("r5") > 1)
    }
}
