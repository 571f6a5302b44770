package app.docviewer.api

import kotlin.text.Regex
import kotlin.text.RegexOption

// This file is part 6 of 8 of the I18nCoin class. It holds the Chinese coin-message
// templates: each template is a regex matching a Korean coin message and a list of
// literal text pieces and capture-group indexes that build the translated text.
//
// Members declared in other parts and used here:
//   private val zhDelegate: Lazy<Map<String, String>>
object I18nCoin {

    /**
     * Reads through the delegate, so the map is built on first access and then reused.
     */
    val zh: Map<String, String> get() = zhDelegate.value

    /**
     * Each pair is a fully anchored pattern and a build list. String items are copied as written.
     * Int items are zero-based indexes of the pattern's (.+?) groups, so 0 is the first group. For
     * example, "300코인으로 이번만 쓰기" gives group 0 = "300", which builds "用 300 枚金幣使用這一次". Regex.escape
     * makes "(", "+", "?" and "." match literally. DOT_MATCHES_ALL lets a group span line breaks.
     * Several patterns overlap: "X코인으로 이번만 쓰기" also fits "(.+?)코인으로 (.+?)", and anything ending in
     * "코인" fits the last one. The result therefore depends on the order the patterns are tried,
     * and the specific ones are listed before the general ones. The lazy wrapper defers compiling
     * every regex until first access.
     */
    private val zhTplDelegate = lazy { listOf<Pair<Regex, List<Any>>>(
        Regex("^(.+?)" + Regex.escape("코인 더 모으면 하루 동안 광고 없이 모든 기능 · ") + "(.+?)" + Regex.escape("코인이면 기능 1회") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("再集 ", 0, " 枚金幣即可 1 天無廣告使用所有功能 · ", 1, " 枚金幣可用功能 1 次"),
        Regex("^" + Regex.escape("모은 코인 ") + "(.+?)" + Regex.escape("개는 그대로 보관돼요 · 구독이 끝나면 다시 쓸 수 있어요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("已收集的 ", 0, " 枚金幣會保留 · 訂閱結束後可再使用"),
        Regex("^" + Regex.escape("프리미엄 기능이에요. ") + "(.+?)" + Regex.escape("코인으로 이번만 쓸 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("這是進階功能，可用 ", 0, " 枚金幣使用這一次。"),
        Regex("^" + Regex.escape("광고 1편 끝까지 보면 ") + "(.+?)" + Regex.escape("코인 · 횟수 제한 없음") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("看完 1 則廣告得 ", 0, " 枚金幣 · 次數不限"),
        Regex("^" + Regex.escape("Google로 가입하면 바로 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("用 Google 註冊立即得 ", 0, " 枚金幣"),
        Regex("^" + Regex.escape("끝까지 보면 +") + "(.+?)" + Regex.escape("코인 · 제한 없음") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("看完 +", 0, " 枚金幣 · 不限次數"),
        Regex("^" + Regex.escape("사용권으로 이번만 쓰기 (") + "(.+?)" + Regex.escape("장)") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("用功能券使用這一次（", 0, " 張）"),
        Regex("^(.+?)" + Regex.escape(" 무료 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("회를 모두 사용했어요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, "的免費", 1, " ", 2, " 次已全部用完"),
        Regex("^" + Regex.escape("로그인하면 바로 ") + "(.+?)" + Regex.escape("코인을 드려요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("登入立即送 ", 0, " 枚金幣"),
        Regex("^" + Regex.escape("광고 1편 끝까지 보면 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("看完 1 則廣告可得 ", 0, " 枚金幣"),
        Regex("^" + Regex.escape("코인으로 연장 · 보유 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("用金幣延長 · 持有 ", 0, " 枚金幣"),
        Regex("^" + Regex.escape("초대한 친구 ") + "(.+?)" + Regex.escape("명 · +") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("已邀請 ", 0, " 位朋友 · +", 1, " 枚金幣"),
        Regex("^" + Regex.escape("광고 하나 더 보고 +") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("再看一則廣告 +", 0, " 枚金幣"),
        Regex("^" + Regex.escape("무료 체험이 ") + "(.+?)" + Regex.escape("일 뒤 끝나요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("免費試用將於 ", 0, " 天後結束"),
        Regex("^" + Regex.escape("친구가 회원가입하면 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("朋友註冊即得 ", 0, " 枚金幣"),
        Regex("^(.+?)" + Regex.escape("은 프리미엄 기능이에요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, "是進階功能"),
        Regex("^" + Regex.escape(" · 기능 사용권 ") + "(.+?)" + Regex.escape("장") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(" · 功能券 ", 0, " 張"),
        Regex("^" + Regex.escape("광고 보고 ") + "(.+?)" + Regex.escape("코인 받기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("看廣告領 ", 0, " 枚金幣"),
        Regex("^(.+?)" + Regex.escape("코인으로 이번만 쓰기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("用 ", 0, " 枚金幣使用這一次"),
        Regex("^(.+?)" + Regex.escape("코인으로 연장할까요?") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("要用 ", 0, " 枚金幣延長嗎？"),
        Regex("^" + Regex.escape("친구 초대하고 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("邀請朋友得 ", 0, " 枚金幣"),
        Regex("^(.+?)" + Regex.escape("코인을 쓸까요?") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("要使用 ", 0, " 枚金幣嗎？"),
        Regex("^(.+?)" + Regex.escape("코인을 받았어요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("獲得 ", 0, " 枚金幣"),
        Regex("^" + Regex.escape("하루 ") + "(.+?)" + Regex.escape("코인꼴") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("每天約 ", 0, " 枚金幣"),
        Regex("^(.+?)" + Regex.escape("코인으로 ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("用 ", 0, " 枚金幣", 1),
        Regex("^" + Regex.escape("보유 ") + "(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("持有 ", 0, " 枚金幣"),
        Regex("^(.+?)" + Regex.escape("시간 남음") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("剩 ", 0, " 小時"),
        Regex("^(.+?)" + Regex.escape("일 남음") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("剩 ", 0, " 天"),
        // Fallback: any text ending in "코인"
        Regex("^(.+?)" + Regex.escape("코인") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 枚金幣")
    ) }
    /**
     * Every read returns the same list, which is built once by the delegate.
     */
    val zhTpl: List<Pair<Regex, List<Any>>> get() = zhTplDelegate.value

}
