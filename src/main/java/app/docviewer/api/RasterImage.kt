package app.docviewer.api

/**
 * An opened raster image whose pixels are decoded on demand, region by region.
 *
 * Implementations advertise per-instance [layerNames] so a layer panel can be
 * built without re-opening the container.
 */
interface RasterImage {
    /**
     * Full size in pixels; decode's x, y, w and h are measured in this same pixel space.
     */
    val width: Int

    val height: Int

    /**
     * OpenedDocument.Raster reports this set as its own warnings.
     */
    val warnings: Set<DocWarning>

    /** Implementation-defined metadata captured during open. */
    val info: Map<String, String>

    /** Layer / sub-image names discovered during open. */
    val layerNames: List<String>

    /**
     * Decode the requested region.
     *
     * @param x source X origin in image pixels
     * @param y source Y origin in image pixels
     * @param w requested source width
     * @param h requested source height
     * @param step requested output downsample step
     * @param cancel optional token for cancelling the decode
     */
    fun decode(
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        step: Int,
        cancel: CancelToken?,
    ): DecodedPixels
}
