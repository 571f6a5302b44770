package app.docviewer.edit.pdf

/** PDF 객체 모델 파싱/재작성 중 사용자에게 보여 줄 메시지를 담는 예외. */
class PdfEditException(val userMessage: String, cause: Throwable? = null) : Exception(userMessage, cause)
