package app.docviewer.api

/**
 * Keys are the Korean source strings and must match exactly, including any trailing newlines.
 */
object I18nLang {

    /** 以韩文原文为键的英文补充翻译 */
    val enExtra: Map<String, String> = hashMapOf(
        "앱 평가하기" to "Rate the app",
        "Google Play 스토어에서 의견을 남길 수 있어요." to "You can leave feedback on the Google Play Store.",
        "지난번에 앱이 갑자기 꺼졌어요" to "The app closed unexpectedly last time",
        "아래 내용을 개발자에게 보내 주시면 고치는 데 도움이 돼요.\n\n" to "Sending the details below to the developer helps us fix it.\n\n",
        "보내기" to "Send",
        "복사하고 닫기" to "Copy and close",
        "언어" to "Language",
        "시스템 기본" to "System default",
    )

    /**
     * Only two keys are covered; get returns null for any other string.
     */
    val extraJa: Map<String, String> = hashMapOf(
        "언어" to "言語",
        "시스템 기본" to "システムのデフォルト",
    )

    val extraVi: Map<String, String> = hashMapOf(
        "언어" to "Ngôn ngữ",
        "시스템 기본" to "Mặc định hệ thống",
    )

    val extraZh: Map<String, String> = hashMapOf(
        "언어" to "語言",
        "시스템 기본" to "系統預設",
    )

    val extraId: Map<String, String> = hashMapOf(
        "언어" to "Bahasa",
        "시스템 기본" to "Bawaan sistem",
    )

    // 首次访问时才构建的正则模板列表
    private val idTplDelegate = lazy<List<Pair<Regex, List<Any>>>> { emptyList() }
    /**
     * The lazy delegate builds the list once, on first read, and every later read returns that
     * same list.
     */
    val idTpl: List<Pair<Regex, List<Any>>> get() = idTplDelegate.value
}
