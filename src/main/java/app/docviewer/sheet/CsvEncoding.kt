/*
 * Lists the encoding choices, each carrying only a display label.
 */
package app.docviewer.sheet

/** 사용자 지정 인코딩. */
enum class CsvEncoding(val label: String) {
    AUTO("자동"),
    UTF8("UTF-8"),
    UTF8_BOM("UTF-8 BOM"),
    CP949("CP949"),
    UTF16LE("UTF-16 LE"),
    UTF16BE("UTF-16 BE");
}
