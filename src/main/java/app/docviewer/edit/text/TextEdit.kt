package app.docviewer.edit.text

/**
 * 단락 평문 안에서 표·그림 같은 개체 자리를 보호하기 위한 편집 계산·검증 규칙.
 */

/** 개체 자리를 나타내는 단일 문자. */
internal const val OBJECT_CHAR = '￼'

/**
 * old→new 텍스트 변경을 prefix/suffix 공통부 기준 **단일 편집(start,oldEnd→insert)**으로 환산한다. 동일하면 null.
 * 시작 위치가 UTF-16 하이 서로게이트 바로 뒤에 걸리면 start를 1 줄여 서로게이트 쌍을 쪼개지 않는다.
 *
 * @return start(편집 시작 오프셋), oldEnd(삭제할 old 구간 끝, old 좌표), insert(삽입할 문자열)
 */
internal fun diff(old: String, new: String): Diff? {
    if (old == new) return null
    var s = 0
    while (s < old.length && s < new.length && old[s] == new[s]) s++
    var pe = 0
    // Bounding by length minus s stops the suffix from overlapping the prefix. For example, old
    // "aa" and new "aaa" give s=2, pe=0 and insert "a".
    while (pe < old.length - s && pe < new.length - s &&
        old[old.length - 1 - pe] == new[new.length - 1 - pe]) pe++
    if (s > 0 && old[s - 1].isHighSurrogate()) s--
    val oldEnd = old.length - pe
    val insert = new.substring(s, new.length - pe)
    return Diff(s, oldEnd, insert)
}

/**
 * 편집이 개체 자리(표·그림 등 ￼)를 보호하는지 검증하고, 어기면 [TextEditException]을 던진다.
 *
 * @param old 수정 전 단락 텍스트(old 좌표). @param d old→new 변경.
 * @param allowDelete true(일반)이면 개체를 지우기만 하는 편집(삽입분에 ￼ 없음)은 허용한다.
 *   false이면 개체를 지우는 편집도 거부한다.
 */
internal fun checkObjects(old: String, d: Diff, allowDelete: Boolean = true) {
    // Only insert is inspected, so a ￼ already in old that lands inside the changed span is
    // rejected too.
    if (d.insert.contains(OBJECT_CHAR)) {
        throw TextEditException("표·그림 같은 개체(￼)는 옮기거나 복사할 수 없습니다. 지우기만 할 수 있어요.")
    }
    if (!allowDelete) {
        val removed = old.substring(d.start, d.oldEnd)
        if (removed.contains(OBJECT_CHAR)) {
            throw TextEditException("이 형식에서는 표·그림 같은 개체(￼)를 지울 수 없습니다.")
        }
    }
}
