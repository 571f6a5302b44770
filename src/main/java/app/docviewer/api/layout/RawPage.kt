/*
 * Bundles two Section values, an Int and a mutable list of DrawOp.
 */
package app.docviewer.api.layout

import app.docviewer.api.Section

internal class RawPage(
    val sec: Section,
    val eff: Section,
    val hide: Int,
    val ops: MutableList<DrawOp>
)
