/*
 * Lists the non-fatal notices that can accompany an opened document. Each constant carries only a
 * fixed user message, so callers match on the constant and show its userMessage; a document holds
 * them as a set, so a repeated notice collapses to one.
 */
package app.docviewer.api

/**
 * Non-fatal notices, each with a user-facing message.
 */
enum class DocWarning(val userMessage: String) {
    PARTIAL_FORMAT("일부 서식이 다르게 표시될 수 있습니다."),
    NO_SEARCHABLE_TEXT("이 문서에는 검색할 수 있는 텍스트가 없습니다."),
    FORMULA_NOT_RECALCULATED("수식은 다시 계산하지 않고 문서에 저장된 결과를 표시합니다."),
    FOOTNOTES_AT_END("각주·미주는 해당 구역 끝에 모아 표시합니다."),
    UNSUPPORTED_OBJECTS("차트·수식·도형 등 일부 개체는 자리 표시로 대체되었습니다."),
    DISTRIBUTION_DOC("배포용 문서입니다. 열람만 가능합니다."),
    PREVIEW_ONLY("이 파일에는 합친 이미지가 없어 작은 미리보기만 표시합니다."),
    COLOR_APPROX("CMYK·Lab 색은 단순 변환으로 표시해 원본과 다르게 보일 수 있습니다."),
    LAYERS_NOT_COMPOSITED("레이어를 직접 합성하지 않고 파일에 저장된 합친 이미지를 표시합니다."),
}
