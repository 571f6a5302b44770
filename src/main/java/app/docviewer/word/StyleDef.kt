package app.docviewer.word

/** A named style entry; [basedOn] is the id of the style it inherits from. */
internal class StyleDef(
    val id: String,
    val type: String,
    val basedOn: String?,
    val p: ParaProps,
    val r: RunProps,
)
