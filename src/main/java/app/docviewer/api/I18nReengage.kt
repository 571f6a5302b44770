/*
 * Holds the notification opt-in popup strings for en, ja, vi, zh and id as maps keyed by the
 * Korean text, read by I18n through of() and en.
 */
package app.docviewer.api

/** 재참여 제안 팝업 문구의 로케일별 번역. 키는 한국어 원문, 그 밖의 언어는 en. */
internal object I18nReengage {
    /**
     * These six Korean keys are matched to each language list by position in zip, so reordering
     * one list pairs every later key with the wrong text.
     */
    private val keys = listOf(
        "매일 쓸 만한 기능과 코인 소식을 알려 드릴까요?",
        "하루 최대 2번, 설정에서 언제든 끌 수 있어요.",
        "알림 받기",
        "나중에",
        "다시 사용 안내 알림",
        "쓸 만한 기능과 출석 소식을 하루 최대 2번 알려 드려요"
    )
    val en = keys.zip(listOf(
        "Want tips on handy features and coin news each day?",
        "Up to 2 a day. You can turn them off anytime in Settings.",
        "Turn on",
        "Later",
        "Tips notifications",
        "Handy features and check-in news, up to 2 a day"
    )).toMap()
    val ja = keys.zip(listOf(
        "毎日使える機能やコインのお知らせを受け取りますか？",
        "1日最大2回。設定でいつでもオフにできます。",
        "通知を受け取る",
        "あとで",
        "使い方のお知らせ",
        "便利な機能やチェックインのお知らせを1日最大2回お届けします"
    )).toMap()
    val vi = keys.zip(listOf(
        "Nhận gợi ý tính năng hữu ích và tin về xu mỗi ngày?",
        "Tối đa 2 lần mỗi ngày. Bạn có thể tắt bất cứ lúc nào trong Cài đặt.",
        "Bật thông báo",
        "Để sau",
        "Thông báo gợi ý sử dụng",
        "Tính năng hữu ích và tin điểm danh, tối đa 2 lần mỗi ngày"
    )).toMap()
    val zh = keys.zip(listOf(
        "要每天收到實用功能和金幣消息嗎？",
        "每天最多 2 則，可隨時在設定中關閉。",
        "接收通知",
        "稍後",
        "使用提示通知",
        "每天最多 2 次提醒實用功能和簽到消息"
    )).toMap()
    val id = keys.zip(listOf(
        "Mau dapat info fitur berguna dan kabar koin setiap hari?",
        "Maksimal 2 kali sehari. Bisa dimatikan kapan saja di Pengaturan.",
        "Aktifkan",
        "Nanti",
        "Notifikasi tips",
        "Fitur berguna dan info check-in, maksimal 2 kali sehari"
    )).toMap()
    /**
     * Codes outside ja, vi, zh and id fall back to the English map.
     */
    fun of(lang: String): Map<String, String> = when (lang) {
        "ja" -> ja; "vi" -> vi; "zh" -> zh; "id" -> id; else -> en
    }
}
