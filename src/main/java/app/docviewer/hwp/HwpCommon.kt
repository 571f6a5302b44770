/*
 * Shared HWP helpers: a thickness table indexed by border step, a solver that fills unknown table
 * column widths, and conversion of a packed color into an opaque ARGB Int.
 */
package app.docviewer.hwp

object HwpCommon {
    /** HWP5 테두리 굵기 단계별 mm 값. */
    val BORDER_MM = floatArrayOf(
        0.1f, 0.12f, 0.15f, 0.2f, 0.25f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f, 5.0f)

    /** 경계 합 제약으로 열폭을 채운다: 열 범위를 가진 모든 셀을 반복 패스로 돌며 미지수가 1개뿐이면
     *  경계폭 - 확정합으로 풀고(계단식 전파), 남은 미지수는 균등 분배한다. */
    fun fillColumnWidths(w: FloatArray, spans: List<Triple<Int, Int, Float>>, tableW: Float) {
        if (w.isEmpty()) return
        var changed = true; var guard = 0
        // The pass limit of 20 bounds the loop. With w=[50,0,0], spans (0,2,120) and (0,3,200),
        // the first pass sets w[1]=70, then w[2]=80.
        while (changed && guard++ < 20) {
            changed = false
            for ((c, n, width) in spans) {
                val range = c until minOf(c + n, w.size)
                val unknown = range.filter { w[it] <= 0f }
                if (unknown.size == 1) {
                    val known = range.filter { w[it] > 0f }.sumOf { w[it].toDouble() }.toFloat()
                    val v = width - known
                    // A remainder of 1 or less is not written, so that column stays unknown.
                    if (v > 1f) { w[unknown[0]] = v; changed = true }
                }
            }
        }
        // Spans that still have several unknowns split their remainder evenly, in list order.
        for ((c, n, width) in spans) {
            val range = c until minOf(c + n, w.size)
            val unknown = range.filter { w[it] <= 0f }
            if (unknown.isNotEmpty()) {
                val known = range.filter { w[it] > 0f }.sumOf { w[it].toDouble() }.toFloat()
                val left = (width - known) / unknown.size
                if (left > 1f) for (i in unknown) w[i] = left
            }
        }
        val known = w.filter { it > 0f }.sum(); val unk = w.count { it <= 0f }
        if (unk > 0) {
            val left = tableW - known
            // Leftover columns share what is left of tableW, falling back to 30 each when that
            // share is 4 or less.
            val avg = if (left / unk > 4f) left / unk else 30f
            for (i in w.indices) if (w[i] <= 0f) w[i] = avg
        }
    }

    fun colorRef(v: Int): Int {
        // Red sits in the low byte of the input and moves to bits 16–23 of the output; alpha is
        // forced to 0xFF, so 0x0000FF becomes 0xFFFF0000.
        val r = v and 0xFF; val g = (v ushr 8) and 0xFF; val b = (v ushr 16) and 0xFF
        return -0x1000000 or (r shl 16) or (g shl 8) or b
    }
}
