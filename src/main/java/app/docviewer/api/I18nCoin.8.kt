package app.docviewer.api

/**
 * Holds templates that turn Korean UI text with embedded values into Indonesian text; each capture
 * is carried over unchanged.
 */
object I18nCoin {
    val id: Map<String, String> get() = idDelegate.value

    /** 숫자/변수가 포함된 패턴 — (정규식, [번역 조각 출력 순서]). 정수는 캡처 그룹 번호(0부터), 문자열은 그대로 붙는 조각 */
    private val idTplDelegate: Lazy<List<Pair<Regex, List<Any>>>> = lazy {
        // Patterns overlap: "보유 12코인" also fits the catch-all "^(.+?)코인$", and "5코인으로 연장할까요?" also
        // fits "^(.+?)코인으로 (.+?)$". Keep the longer, more specific patterns above the general
        // ones. Fragments may reorder captures: "A 무료 B 3회를 모두 사용했어요" gives A, B and 3, and comes
        // out as "Anda sudah memakai semua 3x B gratis A". The anchors make each pattern match the
        // whole string, and DOT_MATCHES_ALL lets a capture span line breaks.
        listOf(
            // 패턴 순서: 더 구체적인(꼬리가 짧아도 특이한) 것이 위.
            Regex("^(.+?)코인 더 모으면 하루 동안 광고 없이 모든 기능 · (.+?)코인이면 기능 1회$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " koin lagi untuk 1 hari semua fitur tanpa iklan · ", 1, " koin untuk 1x fitur"),
            Regex("^모은 코인 (.+?)개는 그대로 보관돼요 · 구독이 끝나면 다시 쓸 수 있어요$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " koin Anda tetap tersimpan · bisa dipakai lagi setelah langganan berakhir"),
            Regex("^프리미엄 기능이에요\\. (.+?)코인으로 이번만 쓸 수 있어요\\.$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Fitur Premium. Pakai sekali dengan ", 0, " koin."),
            Regex("^광고 1편 끝까지 보면 (.+?)코인 · 횟수 제한 없음$", RegexOption.DOT_MATCHES_ALL) to
                listOf("1 iklan penuh = ", 0, " koin · tanpa batas"),
            Regex("^Google로 가입하면 바로 (.+?)코인$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Daftar dengan Google, langsung dapat ", 0, " koin"),
            Regex("^끝까지 보면 \\+(.+?)코인 · 제한 없음$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Tonton penuh +", 0, " koin · tanpa batas"),
            Regex("^사용권으로 이번만 쓰기 \\((.+?)장\\)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Pakai tiket sekali ini (", 0, " tersisa)"),
            Regex("^(.+?) 무료 (.+?) (.+?)회를 모두 사용했어요$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Anda sudah memakai semua ", 2, "x ", 1, " gratis ", 0),
            Regex("^로그인하면 바로 (.+?)코인을 드려요$", RegexOption.DOT_MATCHES_ALL) to listOf("Masuk dan langsung dapat ", 0, " koin"),
            Regex("^광고 1편 끝까지 보면 (.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf("Tonton 1 iklan sampai habis, dapat ", 0, " koin"),
            Regex("^코인으로 연장 · 보유 (.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf("Perpanjang dengan koin · Anda punya ", 0, " koin"),
            Regex("^초대한 친구 (.+?)명 · \\+(.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " teman diundang · +", 1, " koin"),
            Regex("^광고 하나 더 보고 \\+(.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf("Tonton iklan lagi +", 0, " koin"),
            Regex("^무료 체험이 (.+?)일 뒤 끝나요$", RegexOption.DOT_MATCHES_ALL) to listOf("Uji coba gratis berakhir dalam ", 0, " hari"),
            Regex("^친구가 회원가입하면 (.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " koin saat teman mendaftar"),
            Regex("^(.+?)은 프리미엄 기능이에요$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " adalah fitur Premium"),
            Regex("^ · 기능 사용권 (.+?)장$", RegexOption.DOT_MATCHES_ALL) to listOf(" · ", 0, " tiket fitur"),
            Regex("^광고 보고 (.+?)코인 받기$", RegexOption.DOT_MATCHES_ALL) to listOf("Tonton iklan, dapat ", 0, " koin"),
            Regex("^(.+?)코인으로 이번만 쓰기$", RegexOption.DOT_MATCHES_ALL) to listOf("Pakai sekali dengan ", 0, " koin"),
            Regex("^(.+?)코인으로 연장할까요\\?$", RegexOption.DOT_MATCHES_ALL) to listOf("Perpanjang dengan ", 0, " koin?"),
            Regex("^친구 초대하고 (.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf("Undang teman, dapat ", 0, " koin"),
            Regex("^(.+?)코인을 쓸까요\\?$", RegexOption.DOT_MATCHES_ALL) to listOf("Pakai ", 0, " koin?"),
            Regex("^(.+?)코인을 받았어요$", RegexOption.DOT_MATCHES_ALL) to listOf("Anda dapat ", 0, " koin"),
            Regex("^하루 (.+?)코인꼴$", RegexOption.DOT_MATCHES_ALL) to listOf("Sekitar ", 0, " koin per hari"),
            Regex("^(.+?)코인으로 (.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf(1, " dengan ", 0, " koin"),
            Regex("^보유 (.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf("Anda punya ", 0, " koin"),
            Regex("^(.+?)시간 남음$", RegexOption.DOT_MATCHES_ALL) to listOf("Sisa ", 0, " jam"),
            Regex("^(.+?)일 남음$", RegexOption.DOT_MATCHES_ALL) to listOf("Sisa ", 0, " hari"),
            Regex("^(.+?)코인$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " koin"),
        )
    }

    /**
     * The list is built once, on first read; lazy's default mode synchronizes that first build
     * across threads.
     */
    val idTpl: List<Pair<Regex, List<Any>>> get() = idTplDelegate.value
}
