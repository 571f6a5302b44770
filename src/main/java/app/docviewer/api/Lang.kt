/*
 * String constants for the two UI language codes.
 */
package app.docviewer.api

/** I18n.lang 이 돌려주는 UI 언어 코드. */
object Lang {
    const val ENGLISH = "en"
    const val VIETNAMESE = "vi"
}
