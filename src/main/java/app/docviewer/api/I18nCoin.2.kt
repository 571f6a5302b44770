package app.docviewer.api

/**
 * Holds the Japanese table and the Japanese templates for Korean sentences that embed a value. In
 * each jaTpl fragment list, an Int is a 0-based capture index, so 0 means regex group 1, not
 * groupValues[0], which is the whole match. For example, "보유 120코인" matches the 보유 pattern with
 * group 1 = "120", giving the fragments "保有", "120", "コイン". Every pattern is anchored with ^ and
 * $, so it must match the whole string, and DOT_MATCHES_ALL lets a capture span line breaks. The
 * patterns overlap: "보유 120코인" also matches the final "(.+?)코인" pattern, and the "(.+?)코인으로 (.+?)"
 * pattern also matches "5코인으로 이번만 쓰기". Narrower patterns therefore sit above the looser ones that
 * also match their text. In the "무료" pattern, the lazy groups split at the first " 무료 " and then
 * at the first space after it. A value that contains a space there is split across groups 2 and 3.
 * The list is built on first access to jaTpl.
 */
object I18nCoin {

    // 일본어(ja)
    val ja: Map<String, String> by jaDelegate

    // ── 일본어 동적 문구 정규식 치환 템플릿 ────────────────────────────────
    // 각 항목: 원문 정규식 → 번역본 조각 목록 (Int 는 원문 캡처 그룹 인덱스(0-based), 그 외는 리터럴)
    val jaTpl: List<Pair<Regex, List<Any>>> by lazy { listOf(
        // "あと <N>コインで1日広告なし全機能 · <M>コインで機能1回"
        Regex(
            "^(.+?)" + Regex.escape("코인 더 모으면 하루 동안 광고 없이 모든 기능 · ") +
                "(.+?)" + Regex.escape("코인이면 기능 1회") + "$",
            RegexOption.DOT_MATCHES_ALL
        ) to listOf("あと", 0, "コインで1日広告なし全機能 · ", 1, "コインで機能1回"),
        // "集めた <N>コインはそのまま保管されます · 登録終了後にまた使えます"
        Regex("^" + Regex.escape("모은 코인 ") + "(.+?)" + Regex.escape("개는 그대로 보관돼요 · 구독이 끝나면 다시 쓸 수 있어요") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("集めた", 0, "コインはそのまま保管されます · 登録終了後にまた使えます"),
        // "プレミアム機能です。 <N>コインで今回だけ使えます。"
        Regex("^" + Regex.escape("프리미엄 기능이에요. ") + "(.+?)" + Regex.escape("코인으로 이번만 쓸 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("プレミアム機能です。", 0, "コインで今回だけ使えます。"),
        // "広告1本を最後まで見ると <N>コイン · 回数制限なし"
        Regex("^" + Regex.escape("광고 1편 끝까지 보면 ") + "(.+?)" + Regex.escape("코인 · 횟수 제한 없음") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("広告1本を最後まで見ると", 0, "コイン · 回数制限なし"),
        // "Googleで登録するとすぐ <N>コイン"
        Regex("^" + Regex.escape("Google로 가입하면 바로 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("Googleで登録するとすぐ", 0, "コイン"),
        // "最後まで見ると+ <N>コイン · 制限なし"
        Regex("^" + Regex.escape("끝까지 보면 +") + "(.+?)" + Regex.escape("코인 · 제한 없음") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("最後まで見ると+", 0, "コイン · 制限なし"),
        // "チケットで今回だけ使う（ <N>枚）"
        Regex("^" + Regex.escape("사용권으로 이번만 쓰기 (") + "(.+?)" + Regex.escape("장)") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("チケットで今回だけ使う（", 0, "枚）"),
        // "<plan>の無料 <N> <M>回をすべて使いました"
        Regex("^(.+?)" + Regex.escape(" 무료 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("회를 모두 사용했어요") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "の無料", 1, 2, "回をすべて使いました"),
        // "ログインするとすぐ <N>コインをプレゼント"
        Regex("^" + Regex.escape("로그인하면 바로 ") + "(.+?)" + Regex.escape("코인을 드려요") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("ログインするとすぐ", 0, "コインをプレゼント"),
        // "広告を最後まで見ると <N>コイン"
        Regex("^" + Regex.escape("광고 1편 끝까지 보면 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("広告を最後まで見ると", 0, "コイン"),
        // "コインで延長 · 保有 <N>コイン"
        Regex("^" + Regex.escape("코인으로 연장 · 보유 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("コインで延長 · 保有", 0, "コイン"),
        // "招待した友だち <N>人 · +<M>コイン"
        Regex("^" + Regex.escape("초대한 친구 ") + "(.+?)" + Regex.escape("명 · +") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("招待した友だち", 0, "人 · +", 1, "コイン"),
        // "もう1本広告を見て+ <N>コイン"
        Regex("^" + Regex.escape("광고 하나 더 보고 +") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("もう1本広告を見て+", 0, "コイン"),
        // "無料体験は <N>日後に終了します"
        Regex("^" + Regex.escape("무료 체험이 ") + "(.+?)" + Regex.escape("일 뒤 끝나요") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("無料体験は", 0, "日後に終了します"),
        // "友だちが登録すると <N>コイン"
        Regex("^" + Regex.escape("친구가 회원가입하면 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("友だちが登録すると", 0, "コイン"),
        // "<기능명>はプレミアム機能です" — 본문 "<기능명>은 프리미엄 기능이에요"
        Regex("^(.+?)" + Regex.escape("은 프리미엄 기능이에요") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "はプレミアム機能です"),
        // " · 機能チケット <N>枚" — 본문 " · 기능 사용권 <N>장"
        Regex("^" + Regex.escape(" · 기능 사용권 ") + "(.+?)" + Regex.escape("장") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(" · 機能チケット", 0, "枚"),
        // "広告を見て <N>コインもらう"
        Regex("^" + Regex.escape("광고 보고 ") + "(.+?)" + Regex.escape("코인 받기") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("広告を見て", 0, "コインもらう"),
        // "<N>コインで今回だけ使う" — 본문 "<N>코인으로 이번만 쓰기"
        Regex("^(.+?)" + Regex.escape("코인으로 이번만 쓰기") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "コインで今回だけ使う"),
        // "<N>コインで延長しますか？" — 본문 "<N>코인으로 연장할까요?"
        Regex("^(.+?)" + Regex.escape("코인으로 연장할까요?") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "コインで延長しますか？"),
        // "友だちを招待して <N>コイン" — 본문 "친구 초대하고 <N>코인"
        Regex("^" + Regex.escape("친구 초대하고 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("友だちを招待して", 0, "コイン"),
        // "<N>コインを使いますか？" — 본문 "<N>코인을 쓸까요?"
        Regex("^(.+?)" + Regex.escape("코인을 쓸까요?") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "コインを使いますか？"),
        // "<N>コインをもらいました" — 본문 "<N>코인을 받았어요"
        Regex("^(.+?)" + Regex.escape("코인을 받았어요") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "コインをもらいました"),
        // "1日あたり約 <N>コイン" — 본문 "하루 <N>코인꼴"
        Regex("^" + Regex.escape("하루 ") + "(.+?)" + Regex.escape("코인꼴") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("1日あたり約", 0, "コイン"),
        // "<N>コインで <M>" — 본문 "<N>코인으로 <M>"
        Regex("^(.+?)" + Regex.escape("코인으로 ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "コインで", 1),
        // "保有 <N>コイン" — 본문 "보유 <N>코인"
        Regex("^" + Regex.escape("보유 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("保有", 0, "コイン"),
        // "残り <N>時間" — 본문 "<N>시간 남음"
        Regex("^(.+?)" + Regex.escape("시간 남음") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("残り", 0, "時間"),
        // "残り <N>日" — 본문 "<N>일 남음"
        Regex("^(.+?)" + Regex.escape("일 남음") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf("残り", 0, "日"),
        // "<N>コイン" — 본문 "<N>코인"  ※ jaTpl 중 가장 느슨 → 맨 끝
        Regex("^(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to
            listOf(0, "コイン"),
    ) }
}
