package app.docviewer.edit.text

/** old→new 변경을 나타내는 단일 편집 조각: old의 [start, oldEnd) 구간을 insert로 바꾼다. */
internal data class Diff(val start: Int, val oldEnd: Int, val insert: String)
