/*
 * Gives several document formats one editing interface: list the paragraphs, then apply a map from
 * Int to new text to get the rewritten file bytes. The companion chooses a format-specific editor
 * from the format string and wraps it in an anonymous adapter. The adapter forwards both calls and
 * carries an optional notice about that format's limits. Any unrecognised format throws
 * EditException.
 */
package app.docviewer.edit.text

import app.docviewer.edit.EditException

interface TextEditor {
    fun paragraphs(): List<EditablePara>
    fun apply(changes: Map<Int, String>): ByteArray

    /** 백엔드별 한계 안내 문구(없으면 null). */
    val notice: String?

    companion object {
        // DOCX and HWPX share one XML editor and differ only by Kind. Neither has a notice.
        fun open(src: ByteArray, format: String): TextEditor = when (format) {
            "DOCX" -> wrap(XmlParaEditor.open(src, XmlParaEditor.Kind.DOCX), null, { it.paragraphs() }, { e, c -> e.apply(c) })
            "HWPX" -> wrap(XmlParaEditor.open(src, XmlParaEditor.Kind.HWPX), null, { it.paragraphs() }, { e, c -> e.apply(c) })
            "HWP" -> wrap(HwpTextEditor.open(src), "표·그림 자리(￼)는 지울 수 있지만 옮길 수는 없습니다.", { it.paragraphs() }, { e, c -> e.apply(c) })
            "DOC" -> wrap(DocTextEditor.open(src), "필드·그림 자리(￼)는 옮기거나 지울 수 없습니다.", { it.paragraphs() }, { e, c -> e.apply(c) })
            else -> throw EditException("이 형식은 글자 고치기를 지원하지 않습니다.")
        }

        // 포맷별 편집기 e를 안내 문구 n과 함께 TextEditor로 감싼다.
        private fun <T : Any> wrap(
            e: T,
            n: String?,
            list: (T) -> List<EditablePara>,
            ap: (T, Map<Int, String>) -> ByteArray
        ): TextEditor = object : TextEditor {
            override fun paragraphs() = list(e)
            override fun apply(changes: Map<Int, String>) = ap(e, changes)
            override val notice: String? = n
        }
    }
}
