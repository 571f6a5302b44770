/*
 * Checks Telemetry's global sink and its ext helper; reset clears the sink after each test. log
 * drops parameters whose value is null before the sink sees them. ext lowercases a short
 * alphanumeric extension and returns "unknown" otherwise, and for null.
 */
package app.docviewer.edit

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TelemetryTest {
    @AfterEach
    fun reset() { Telemetry.sink = null }

    @Test
    fun `sink gets the event without null parameters`() {
        val got = ArrayList<Pair<String, Map<String, Any>>>()
        Telemetry.sink = { e, p -> got += e to p }
        Telemetry.log("edit_saved", "ext" to "docx", "error" to null)
        assertEquals(listOf("edit_saved" to mapOf<String, Any>("ext" to "docx")), got)
    }

    @Test
    fun `ext keeps short alphanumeric extensions only`() {
        assertEquals(listOf("hwpx", "unknown", "unknown", "unknown", "unknown"),
            listOf("a.HWPX", "a.toolong", "a.x-y", "계약서.김철수", null).map(Telemetry::ext))
    }
}
