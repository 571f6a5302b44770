package app.docviewer.edit

import kotlin.text.Regex

/**
 * 셀 입력 문자열을 값으로 판정. 규칙은 **의심스러우면 문자열**로 한쪽으로만 기울인다.
 * `08`, `+7`, `1e3`, `.5`, `5.`, `0x1A`, `Infinity`, 큰 정수, 후행 소수점은 전부 문자열.
 * 아래 정규식에 정확히 맞는 경우에만 숫자로 본다.
 */
object CellInput {

    /** `-0` 허용, 선행 0은 단독 `0`만, 지수 표기와 후행 소수점 불허. */
    private val NUM = Regex("-?(0|[1-9][0-9]{0,14})(\\.[0-9]{1,15})?")

    sealed interface Value
    data object Empty : Value
    /** @property text 사용자가 친 원문 그대로(`-0` 같은 표기 보존용). */
    data class Num(val v: Double, val text: String) : Value
    data class Text(val v: String) : Value

    /**
     * Whitespace never matches the pattern, so " " becomes Text and only "" becomes Empty.
     */
    fun parse(s: String): Value = when {
        s.isEmpty() -> Empty
        // Digit counts are capped at 15, so "007" and "1e3" stay Text; "-0" gives -0.0 and keeps
        // its text.
        NUM.matches(s) -> Num(s.toDouble(), s)
        else -> Text(s)
    }
}
