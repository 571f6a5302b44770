/*
 * Pairs each delimiter choice with its character and display label.
 */
package app.docviewer.sheet

/** 구분자 지정. */
enum class CsvDelimiter(val ch: Char?, val label: String) {
    /**
     * AUTO alone has a null character, so no fixed delimiter.
     */
    AUTO(null, "자동"),
    COMMA(',', "쉼표"),
    TAB('\t', "탭"),
    SEMICOLON(';', "세미콜론");
}
