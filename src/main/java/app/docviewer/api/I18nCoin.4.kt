package app.docviewer.api

// This file is one excerpt of a larger class. It holds the Vietnamese coin message
// templates and the accessors that expose them. Members used here that are declared
// in other parts of the class:
//   private val viDelegate: Lazy<Map<String, String>>
object I18nCoin {

    /**
     * Reading this forces viDelegate's initializer on first access. Later reads return that same
     * map.
     */
    val vi: Map<String, String>
        get() = viDelegate.value

    // Each entry pairs a Korean message pattern with the Vietnamese parts to join;
    // an Int part is the index of the captured group to insert at that position.
    val viTpl: List<Pair<Regex, List<Any>>> by lazy {
        // Order matters where patterns overlap. For example, "5코인으로 이번만 쓰기" also matches the
        // general "(.+?)코인으로 (.+?)", and nearly every entry also fits the final "(.+?)코인". Each
        // specific entry therefore sits before the general ones, so anything trying them in list
        // order reaches it first. New specific patterns belong above the general ones.
        listOf<Pair<Regex, List<Any>>>(
            Regex("^(.+?)" + Regex.escape("코인 더 모으면 하루 동안 광고 없이 모든 기능 · ") + "(.+?)" + Regex.escape("코인이면 기능 1회") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Thêm ", 0, " xu để dùng mọi tính năng không quảng cáo 1 ngày · ", 1, " xu cho 1 lần tính năng"),

            Regex("^" + Regex.escape("모은 코인 ") + "(.+?)" + Regex.escape("개는 그대로 보관돼요 · 구독이 끝나면 다시 쓸 수 있어요") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf(0, " xu của bạn vẫn được giữ · dùng lại sau khi hết gói"),

            Regex("^" + Regex.escape("프리미엄 기능이에요. ") + "(.+?)" + Regex.escape("코인으로 이번만 쓸 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Đây là tính năng Premium. Dùng ", 0, " xu cho lần này."),

            Regex("^" + Regex.escape("광고 1편 끝까지 보면 ") + "(.+?)" + Regex.escape("코인 · 횟수 제한 없음") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Xem hết 1 quảng cáo nhận ", 0, " xu · không giới hạn"),

            Regex("^" + Regex.escape("Google로 가입하면 바로 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Đăng ký bằng Google nhận ngay ", 0, " xu"),

            Regex("^" + Regex.escape("끝까지 보면 +") + "(.+?)" + Regex.escape("코인 · 제한 없음") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Xem hết +", 0, " xu · không giới hạn"),
            Regex("^" + Regex.escape("사용권으로 이번만 쓰기 (") + "(.+?)" + Regex.escape("장)") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Dùng vé cho lần này (", 0, " vé)"),
            Regex("^(.+?)" + Regex.escape(" 무료 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("회를 모두 사용했어요") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Bạn đã dùng hết ", 2, " lượt ", 1, " miễn phí ", 0),
            Regex("^" + Regex.escape("로그인하면 바로 ") + "(.+?)" + Regex.escape("코인을 드려요") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Đăng nhập nhận ngay ", 0, " xu"),
            Regex("^" + Regex.escape("광고 1편 끝까지 보면 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Xem hết 1 quảng cáo nhận ", 0, " xu"),
            Regex("^" + Regex.escape("코인으로 연장 · 보유 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Gia hạn bằng xu · hiện có ", 0, " xu"),
            Regex("^" + Regex.escape("초대한 친구 ") + "(.+?)" + Regex.escape("명 · +") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Đã mời ", 0, " bạn · +", 1, " xu"),
            Regex("^" + Regex.escape("광고 하나 더 보고 +") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Xem thêm 1 quảng cáo +", 0, " xu"),
            Regex("^" + Regex.escape("무료 체험이 ") + "(.+?)" + Regex.escape("일 뒤 끝나요") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Dùng thử miễn phí kết thúc sau ", 0, " ngày"),
            Regex("^" + Regex.escape("친구가 회원가입하면 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf(0, " xu khi bạn bè đăng ký"),
            Regex("^(.+?)" + Regex.escape("은 프리미엄 기능이에요") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf(0, " là tính năng Premium"),
            Regex("^" + Regex.escape(" · 기능 사용권 ") + "(.+?)" + Regex.escape("장") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf(" · ", 0, " vé tính năng"),
            Regex("^" + Regex.escape("광고 보고 ") + "(.+?)" + Regex.escape("코인 받기") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Xem quảng cáo nhận ", 0, " xu"),
            Regex("^(.+?)" + Regex.escape("코인으로 이번만 쓰기") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Dùng ", 0, " xu cho lần này"),
            Regex("^(.+?)" + Regex.escape("코인으로 연장할까요?") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Gia hạn với ", 0, " xu?"),
            Regex("^" + Regex.escape("친구 초대하고 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Mời bạn bè nhận ", 0, " xu"),
            Regex("^(.+?)" + Regex.escape("코인을 쓸까요?") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Dùng ", 0, " xu?"),
            Regex("^(.+?)" + Regex.escape("코인을 받았어요") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Bạn nhận được ", 0, " xu"),
            Regex("^" + Regex.escape("하루 ") + "(.+?)" + Regex.escape("코인꼴") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Khoảng ", 0, " xu mỗi ngày"),
            Regex("^(.+?)" + Regex.escape("코인으로 ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL)
                to listOf(1, " với ", 0, " xu"),
            Regex("^" + Regex.escape("보유 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Hiện có ", 0, " xu"),
            Regex("^(.+?)" + Regex.escape("시간 남음") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Còn ", 0, " giờ"),
            Regex("^(.+?)" + Regex.escape("일 남음") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf("Còn ", 0, " ngày"),
            Regex("^(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL)
                to listOf(0, " xu"),
        )
    }
}
