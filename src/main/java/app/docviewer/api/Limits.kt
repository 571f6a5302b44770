/*
 * Groups caps on source size, decompressed size, zip entries, cache, processing time, cells, pages
 * and images; every field has a default, so callers override only the caps they change.
 */
package app.docviewer.api

/**
 * Security and resource caps.
 */
data class Limits(
    val maxSourceBytes: Long = 100 * 1024 * 1024L,
    val maxTotalUncompressed: Long = 300 * 1024 * 1024L,
    val maxEntryUncompressed: Long = 150 * 1024 * 1024L,
    val maxZipEntries: Int = 20_000,
    val maxCompressionRatio: Int = 200,
    val maxCacheBytes: Long = 200 * 1024 * 1024L,
    val maxProcessingMillis: Long = 60_000L,
    val maxCells: Long = 5_000_000L,
    val maxPages: Int = 5_000,
    val maxImageBytes: Long = 30 * 1024 * 1024L,
    val maxImageSourceBytes: Long = 4L * 1024 * 1024 * 1024,
) {
    companion object {
        /**
         * Shared all-defaults instance, e.g. maxSourceBytes is 100 * 1024 * 1024 = 104,857,600
         * bytes.
         */
        val DEFAULT = Limits()
    }
}
