package app.docviewer.edit

/** 편집 파이프라인에서 사용자에게 보여 줄 수 있는 메시지를 담는다. */
class EditException(val userMessage: String, cause: Throwable? = null) : Exception(userMessage, cause)
