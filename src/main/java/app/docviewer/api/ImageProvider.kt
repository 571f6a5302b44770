package app.docviewer.api

/** image_id → bytes(이미지 받기). */
fun interface ImageProvider {
    /**
     * The result is nullable, so callers must handle a missing image.
     */
    fun load(imageId: String): ByteArray?
}
