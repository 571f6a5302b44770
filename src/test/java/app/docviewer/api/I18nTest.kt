/*
 * Checks that I18n.tr turns Korean source strings into each forced UI language and that I18n.pick
 * falls back to its English argument. I18n.forceLang is global state. Each test sets it, and
 * resetLang clears it after every test so later tests see the default language. The cases cover
 * fixed messages, templated messages whose number must survive translation, and specific templates
 * that win over generic page and count templates. With "ko" forced, the source text comes back
 * unchanged.
 */
package app.docviewer.api

import app.docviewer.edit.EditException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class I18nTest {
    /**
     * Runs after every test, even a failing one, so a forced language cannot leak into other
     * tests.
     */
    @AfterEach
    fun resetLang() {
        I18n.forceLang = null
    }

    /**
     * Sets the language and translates in one step; the language stays forced until resetLang
     * runs.
     */
    private fun tIn(lang: String, s: String): String {
        I18n.forceLang = lang
        return tr(s)
    }

    @Test
    fun `a DocError message comes out in English, Vietnamese and Chinese`() {
        val ko = DocError.Unsupported("x").userMessage
        assertEquals("This document format isn't supported yet.", tIn("en", ko))
        assertEquals("Định dạng tài liệu này chưa được hỗ trợ.", tIn("vi", ko))
        assertEquals("尚不支援此文件格式。", tIn("zh", ko))
        // Korean is the source language, so translating returns the key itself.
        assertEquals(ko, tIn("ko", ko))
    }

    @Test
    fun `a DocError message comes out in Japanese and Indonesian`() {
        // Read from the Japanese and Indonesian main dictionaries.
        val ko = DocError.Unsupported("x").userMessage
        assertEquals("まだ対応していない文書形式です。", tIn("ja", ko))
        assertEquals("Format dokumen ini belum didukung.", tIn("id", ko))
    }

    @Test
    fun `a templated message keeps its number in each UI language`() {
        // The number 12 inside the Korean text is carried into each language's template: before
        // the Japanese suffix, after "ke-" in Indonesian.
        val ko = EditException("12번째 시트를 찾을 수 없습니다.").userMessage
        assertEquals("Sheet 12 could not be found.", tIn("en", ko))
        assertEquals("Không tìm thấy trang tính thứ 12.", tIn("vi", ko))
        assertEquals("12番目のシートが見つかりません。", tIn("ja", ko))
        assertEquals("找不到第 12 個工作表。", tIn("zh", ko))
        assertEquals("Sheet ke-12 tidak ditemukan.", tIn("id", ko))
    }

    @Test
    fun `the uncompressed-size message comes out in each UI language`() {
        val ko = "압축을 푼 크기가 너무 큽니다."
        assertEquals(listOf("Kích thước sau giải nén quá lớn.", "展開後のサイズが大きすぎます。", "Ukuran setelah diekstrak terlalu besar.", "解壓縮後的大小太大。"),
            listOf("vi", "ja", "id", "zh").map { tIn(it, ko) })
    }

    @Test
    fun `specific templates win over the generic page and count ones`() {
        // Both keys hold numbers that a generic count or page template could also match; only the
        // specific forms, such as "Đã thêm 5 dấu", are accepted.
        assertEquals("追加した印 5個", tIn("ja", "넣은 표시 5개"))
        assertEquals("已加入的標記 5 個", tIn("zh", "넣은 표시 5개"))
        assertEquals("5 tanda ditemukan", tIn("id", "넣은 표시 5개"))
        assertEquals("Đã thêm 5 dấu", tIn("vi", "넣은 표시 5개"))
        assertEquals("3/10ページ", tIn("ja", "3/10쪽"))
        assertEquals("第 3/10 頁", tIn("zh", "3/10쪽"))
        assertEquals("Halaman 3/10", tIn("id", "3/10쪽"))
        assertEquals("Trang 3/10", tIn("vi", "3/10쪽"))
    }

    @Test
    fun `the Chinese table has the unsaved-changes notice under its source key`() {
        assertEquals("未儲存的編輯內容將會遺失。", tIn("zh", "저장하지 않은 고친 내용이 사라집니다."))
    }

    @Test
    fun `pick falls back to the English text for a missing key`() {
        // Every non-Korean language gets the English fallback for an unknown key; the language is
        // the assertion message, so a failure names it.
        for (lang in listOf("en", "vi", "ja", "zh", "id")) {
            I18n.forceLang = lang
            assertEquals("Not in any table", I18n.pick("어느 사전에도 없는 문구", "Not in any table"), lang)
        }
        // With Korean forced, pick returns the Korean key rather than the fallback.
        I18n.forceLang = "ko"
        assertEquals("어느 사전에도 없는 문구", I18n.pick("어느 사전에도 없는 문구", "Not in any table"))
    }

    @Test
    fun `coinLabel gives the English and Vietnamese forms`() {
        I18n.forceLang = "en"
        assertEquals("5 coin", I18nCoin.coinLabel(5))
        I18n.forceLang = "vi"
        assertEquals("5 xu", I18nCoin.coinLabel(5))
    }
}
