package app.docviewer.edit.text

/** 텍스트 편집(글자 고치기)에서 발생하는 오류. 사용자에게 보여줄 메시지를 담는다. */
internal class TextEditException(val userMessage: String) : Exception(userMessage)
