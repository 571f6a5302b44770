package app.docviewer.api

// 한국어 원문 s 를 현재 로케일 문구로 바꾼다.
fun tr(s: String): String = I18n.t(s)
