package app.docviewer.api

/**
 * A run of inline content inside a block.
 */
sealed class Inline {
    /**
     * Text run. [style] carries the character formatting.
     */
    data class Text(
        val text: String,
        val style: CharStyle,
    ) : Inline()

    /**
     * Embedded image, referenced by [imageId] at its declared size.
     */
    data class Image(
        val imageId: String,
        val widthPt: Float,
        val heightPt: Float,
    ) : Inline()

    /**
     * Field placeholder. [FieldKind] tags which field it is; the
     * computed value is not stored here.
     */
    data class Field(
        val kind: FieldKind,
        val style: CharStyle,
    ) : Inline()

    /** Soft line break (`w:br` / `text:line-break`). */
    object LineBreak : Inline()

    /** Tab character (`w:tab` / `text:tab`). */
    object Tab : Inline()

    /**
     * Embed placeholder with a label and a declared size.
     */
    data class Placeholder(
        val label: String,
        val widthPt: Float,
        val heightPt: Float,
    ) : Inline()

    /**
     * Footnote or endnote reference. [mark] is rendered at the
     * inline position.
     */
    data class NoteRef(
        val mark: String,
        val style: CharStyle,
    ) : Inline()
}
