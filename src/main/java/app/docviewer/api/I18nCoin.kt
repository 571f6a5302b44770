/*
 * Translates the Korean text of the coin, premium, account and file-open screens into English,
 * Vietnamese, Japanese, Chinese and Indonesian, and turns English or Vietnamese text back into
 * Korean. Fixed strings go through exact-match tables keyed by the literal Korean. Strings that
 * carry a number or a name go through ordered lists of regex templates, whose piece lists rebuild
 * the message around the captured parts. The English table is built when the object initializes;
 * the other tables, the template lists and the two reverse tables are built on first read and then
 * reused. Lookups and count labels branch on I18n.lang per call, handling English and Vietnamese
 * and falling back to Korean for any other value.
 */
package app.docviewer.api

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Holds every table as a property of one process-wide singleton, so no instance is needed. The
 * first touch of any member runs the object's initializer, which builds the English table at once;
 * the other tables wait for their own first read. A table hit needs the caller's Korean to equal
 * the key character for character, including trailing or leading spaces and middle dots. For
 * example, "버전 " and "곧 사라지는 코인: " end in a space, and " · 남은 기간이 있으면 뒤에 이어 붙어요" begins with one.
 * Each table keeps its own key set, so a Korean string added to one table is not found in the
 * others until it is added there too.
 */
object I18nCoin {

    // Korean UI text → Japanese text, built on first use.
    private val jaDelegate: Lazy<Map<String, String>> = lazy {
        // Builds the Japanese table from one literal; the ja property reads through this Lazy with
        // by, so the first read of ja runs the block and later reads reuse the map. If a key
        // appears twice, hashMapOf keeps the later pair. Several keys share one value: "출석" and
        // "출석 체크" both become "チェックイン", so the table cannot be inverted without losing a key. Its
        // key set differs from the English table's: it has "주소 복사" and "쓰기", which the English
        // table lacks, and it lacks the English table's "링크 복사" and "기능 1회를 쓸 수 있어요".
        hashMapOf(
        "카카오톡으로 친구 초대" to "KakaoTalkで友だちを招待",
        "WhatsApp으로 친구 초대" to "WhatsAppで友だちを招待",
        "친구 초대하기" to "友だちを招待",
        "광고 보고 코인 받기" to "広告を見てコインをもらう",
        "받기" to "もらう",
        "초대" to "招待",
        "회원가입하고 코인 받기" to "登録してコインをもらう",
        "가입" to "登録",
        "오늘 출석 체크" to "今日のチェックイン",
        "내일 다시 받을 수 있어요" to "明日またもらえます",
        "하루 한 번, 1코인" to "1日1回、1コイン",
        "출석" to "チェックイン",
        "카카오톡" to "KakaoTalk",
        "카카오톡으로 초대하기" to "KakaoTalkで招待",
        "WhatsApp으로 초대하기" to "WhatsAppで招待",
        "다른 앱으로 공유하기" to "ほかのアプリで共有",
        "코인" to "コイン",
        "내역" to "履歴",
        "보유 코인" to "保有コイン",
        "오늘 광고로 받은 코인 " to "今日広告でもらったコイン ",
        "출석 완료" to "チェックイン済み",
        "출석하기 +1" to "チェックイン +1",
        "광고를 불러오는 중이에요" to "広告を読み込んでいます",
        "친구가 회원가입하면 초대한 사람이 코인을 받아요. 초대하려면 먼저 로그인해 주세요." to "友だちが登録すると、招待した人がコインをもらえます。招待するには先にログインしてください。",
        "코인으로 쓰기" to "コインで使う",
        "프리미엄 구독" to "プレミアムに登録",
        "프리미엄 1일" to "プレミアム1日",
        "광고 없이 모든 기능" to "広告なしで全機能",
        "프리미엄 3일" to "プレミアム3日",
        "기능 1회" to "機能1回",
        "워터마크 없이 저장 등" to "透かしなしで保存など",
        "기능 2회" to "機能2回",
        "1회씩 나눠 써요" to "1回ずつ使えます",
        "곧 사라지는 코인: " to "まもなく失効するコイン: ",
        "광고·가입·친구 초대로만 받아요 · 90일 유효 · 이 계정에서만 사용, 현금 전환 불가" to "広告・登録・友だち招待でのみ獲得 · 有効期限90日 · このアカウントのみで使用、換金不可",
        "기능 사용권 1장" to "機能チケット1枚",
        "기능 사용권 2장" to "機能チケット2枚",
        " · 남은 기간이 있으면 뒤에 이어 붙어요" to " · 残り期間があれば、その後に追加されます",
        "쓰기" to "使う",
        "코인 내역" to "コイン履歴",
        "아직 내역이 없어요" to "まだ履歴がありません",
        "광고 시청" to "広告視聴",
        "출석 체크" to "チェックイン",
        "회원가입" to "会員登録",
        "친구 초대" to "友だち招待",
        "이 휴대폰에서 모은 코인" to "このスマホで集めたコイン",
        "받음" to "獲得",
        "기능 사용권 사용" to "機能チケットを使用",
        "코인은 얻은 날부터 90일 동안 쓸 수 있어요. 먼저 얻은 코인부터 써요." to "コインは獲得日から90日間使えます。先に獲得したコインから使われます。",
        "코인을 확인하는 중이에요" to "コインを確認しています",
        "잠시 뒤 코인 화면에서 확인할 수 있어요" to "しばらくするとコイン画面で確認できます",
        "지금 보유 코인" to "現在の保有コイン",
        "프리미엄 1일을 쓸 수 있어요" to "プレミアム1日を使えます",
        "기능 사용권으로 이번만 쓸 수 있어요." to "機能チケットで今回だけ使えます。",
        "PC에서도 모아오피스" to "PCでもMoaOffice",
        "주소 복사" to "アドレスをコピー",
        "내 코인" to "マイコイン",
        "광고·출석·친구 초대로 모으기" to "広告・チェックイン・友だち招待で集める",
        "이 휴대폰에 저장 중 · 로그인하면 계정에 보관" to "このスマホに保存中 · ログインするとアカウントに保管",
        "끝남" to "終了",
        "광고 없음 (배너·전면·앱 시작 광고)" to "広告なし（バナー・全画面・起動時広告）",
        "모든 도구 무제한 (스캔·변환·서명·글자 인식)" to "全ツール無制限（スキャン・変換・署名・文字認識）",
        "프리미엄 구독 중" to "プレミアム登録中",
        "다음 결제일" to "次回お支払い日",
        "결제 금액" to "お支払い金額",
        "코인 프리미엄 이용 중" to "コインプレミアム利用中",
        "1일" to "1日",
        "3일" to "3日",
        "프리미엄 혜택" to "プレミアム特典",
        "Google Play에서 구독 관리" to "Google Playで定期購入を管理",
        "결제 수단 변경·해지는 Google Play에서 언제든 할 수 있어요" to "お支払い方法の変更・解約はGoogle Playでいつでもできます",
        "구독하고 계속 이용하기" to "登録して使い続ける",
        "이용권이 끝나면 무료 버전으로 돌아가요. 모은 코인은 그대로예요." to "利用期間が終わると無料版に戻ります。集めたコインはそのままです。",
        "남은 기간 뒤에 이어 붙어요." to "残り期間の後に追加されます。",
        "연장" to "延長",
        "광고를 끝까지 보면 코인을 받을 수 있어요" to "広告を最後まで見るとコインがもらえます",
        "오늘은 광고로 더 받을 수 없어요. 내일 다시 할 수 있어요" to "今日は広告でこれ以上もらえません。明日また試してください",
        "지금은 광고가 없어요. 잠시 후 다시 시도해 주세요" to "現在広告がありません。しばらくしてからもう一度お試しください",
        "코인을 쓰지 못했어요" to "コインを使えませんでした",
        "출석 체크 +1코인" to "チェックイン +1コイン",
        "코인 프리미엄을 시작했어요" to "コインプレミアムを開始しました",
        "기능 사용권을 받았어요" to "機能チケットを受け取りました",
        "월간 구독" to "月額プラン",
        "연간 구독" to "年額プラン",
        "주간 구독" to "週額プラン",
        "광고 없음과 모든 도구 · 구독하거나 코인으로 이용" to "広告なし・全ツール · 登録またはコインで利用",
        "주소를 복사했어요" to "アドレスをコピーしました",
        "버전 " to "バージョン ",
        "로그인하지 못했어요: " to "ログインできませんでした: ",
        "Google로 로그인" to "Googleでログイン",
        "코인 프리미엄 · " to "コインプレミアム · ",
        "Google 계정" to "Googleアカウント",
        "로그아웃하면 이 휴대폰에서 코인·이용권이 보이지 않아요. 다시 로그인하면 그대로 돌아와요." to "ログアウトすると、このスマホでコイン・利用権が表示されなくなります。再ログインすると元に戻ります。",
        "로그인하면 코인과 문서함이 이 계정으로 자동 동기화돼요" to "ログインすると、コインと文書ボックスがこのアカウントに自動で同期されます",
        "모아오피스 서버에 있는 회원 정보, 코인·이용권 기록, 내 문서함(동기화한 문서)이 모두 지워지고 되돌릴 수 없어요.\n이 휴대폰의 문서는 그대로 남아요. Google Play 구독은 여기서 해지되지 않아요 — Play 스토어 › 구독에서 해지해 주세요." to "MoaOfficeサーバーの会員情報、コイン・利用権の記録、文書ボックス（同期した文書）がすべて削除され、元に戻せません。\nこのスマホの文書はそのまま残ります。Google Playの定期購入はここでは解約されません — Playストア › 定期購入で解約してください。",
        "문서·한글·PDF를 무료로 여는 모아오피스 써 봐요 👉 " to "文書・HWP・PDFを無料で開けるMoaOfficeを使ってみて 👉 ",
        "날짜를 확인해 주세요." to "日付を確認してください。",
        "먼저 로그인해 주세요." to "先にログインしてください。",
        "오늘은 이미 출석했어요." to "今日はすでにチェックイン済みです。",
        "알 수 없는 항목이에요." to "不明な項目です。",
        "사용권이 없어요." to "チケットがありません。",
        "코인이 부족해요." to "コインが足りません。",
        "파일 열어 보기" to "ファイルを開いてみる",
        "PDF · 한글(HWP) · 워드 · 엑셀 · PPT" to "PDF · HWP · Word · Excel · PPT",
        "이 파일을 열 수 없어요" to "このファイルを開けません",
        "아직 지원하지 않는 형식이에요." to "まだ対応していない形式です。",
        "파일이 너무 커서 열 수 없어요." to "ファイルが大きすぎて開けません。",
        "파일에 접근할 수 없어요. 파일을 다시 골라 주세요." to "ファイルにアクセスできません。もう一度選んでください。",
        "암호가 걸린 파일이에요." to "パスワード付きのファイルです。",
        "파일이 손상되었거나 형식이 맞지 않아요." to "ファイルが破損しているか、形式が正しくありません。",
        "알 수 없는 이유로 열지 못했어요." to "不明な理由で開けませんでした。",
        "다른 앱으로 열기" to "ほかのアプリで開く",
        )
    }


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


    /** Korean string exactly as it appears in UI → English. */
    private val map: Map<String, String> = hashMapOf(

        // ── Entry sheet ──
        "카카오톡으로 친구 초대" to "Invite via KakaoTalk",
        "WhatsApp으로 친구 초대" to "Invite via WhatsApp",
        "친구 초대하기" to "Invite a Friend",
        "광고 보고 코인 받기" to "Watch Ad for Coin",
        "받기" to "Get",
        "초대" to "Invite",
        "회원가입하고 코인 받기" to "Sign Up for Coin",
        "가입" to "Join",
        "오늘 출석 체크" to "Daily Check-in",
        "내일 다시 받을 수 있어요" to "Come back tomorrow",
        "하루 한 번, 1코인" to "1 coin once a day",
        "출석" to "Check-in",
        "카카오톡" to "Kakao",
        "카카오톡으로 초대하기" to "Invite via KakaoTalk",
        "WhatsApp으로 초대하기" to "Invite via WhatsApp",
        "다른 앱으로 공유하기" to "Share via other apps",

        // ── Sheet shared ──
        "코인" to "coin", // "%d 코인"(전 화면 공통) 용 접미사
        "내역" to "History",
        "보유 코인" to "Coin Balance",
        "오늘 광고로 받은 코인 " to "Coins earned today: ",
        "출석 완료" to "Done for today",
        "출석하기 +1" to "Check in +1",
        "광고를 불러오는 중이에요" to "Loading ad…",
        "친구가 회원가입하면 초대한 사람이 코인을 받아요. 초대하려면 먼저 로그인해 주세요." to
            "When a friend signs up, the referrer earns coins. Please log in to invite.",

        // ── Redeem ──
        "코인으로 쓰기" to "Use as coin",
        "프리미엄 구독" to "Premium plan",
        "프리미엄 1일" to "Premium 1 day",
        "광고 없이 모든 기능" to "All features, no ads",
        "프리미엄 3일" to "Premium 3 days",
        "기능 1회" to "1 tool use",
        "워터마크 없이 저장 등" to "No watermark on save, etc.",
        "기능 2회" to "2 tool uses",
        "1회씩 나눠 쓰세요" to "Use one at a time",
        "곧 사라지는 코인: " to "Expiring soon: ",
        "광고·가입·친구 초대로만 받아요 · 90일 유효 · 이 계정에서만 사용, 현금 전환 불가" to
            "Earned via ads, signup, and invites only · valid 90 days · this account only, not cash-convertible",

        // ── Perk ──
        "기능 사용권 1장" to "1 tool-use pass",
        "기능 사용권 2장" to "2 tool-use passes",
        " · 남은 기간이 있으면 뒤에 이어 붙어요" to " · Remaining period adds on after",

        // ── History ──
        "코인 내역" to "Coin history",
        "아직 내역이 없어요" to "No history yet",

        // ── Shop screen ──
        "광고 시청" to "Watch Ad",
        "출석 체크" to "Check-in",
        "회원가입" to "Sign Up",
        "친구 초대" to "Invite Friend",
        "이 휴대폰에서 모은 코인" to "Coins earned on this phone",
        "받음" to "Received",
        "기능 사용권 사용" to "Tool-use pass used",
        "코인은 얻은 날부터 90일 동안 쓸 수 있어요. 먼저 얻은 코인부터 써요." to
            "Coins can be used within 90 days from the day they were earned. Older coins are used first.",
        "코인을 확인하는 중이에요" to "Checking coins",
        "잠시 뒤 코인 화면에서 확인할 수 있어요" to "You'll see it on the coin screen shortly",
        "지금 보유 코인" to "Current coin balance",
        "프리미엄 1일을 쓸 수 있어요" to "Enough for Premium 1 day",
        "기능 1회를 쓸 수 있어요" to "Enough for 1 use",
        "기능 사용권으로 이번만 쓸 수 있어요." to "Can be used once with a tool-use pass.",
        "PC에서도 모아오피스" to "MoaOffice on your PC",
        "링크 복사" to "Copy link",

        // ── Main screen ──
        "내 코인" to "My Coins",
        "광고·출석·친구 초대로 모으기" to "Earn via ads, check-in, invites",
        "이 휴대폰에 저장 중 · 로그인하면 계정에 보관" to "Saved on this phone · login to keep in your account",
        "끝남" to "Ended",
        "광고 없음 (배너·전면·앱 시작 광고)" to "No ads (banner, fullscreen, app-open)",
        "모든 도구 무제한 (스캔·변환·서명·글자 인식)" to "All tools unlimited (scan, convert, sign, OCR)",
        "프리미엄 구독 중" to "Premium active",
        "다음 결제일" to "Next billing date",
        "결제 금액" to "Price",
        "코인 프리미엄 이용 중" to "Premium via coins",
        "1일" to "1 day",
        "3일" to "3 days",

        // ── Premium tab ──
        "프리미엄 혜택" to "Premium benefits",
        "Google Play에서 구독 관리" to "Manage subscription on Google Play",
        "결제 수단 변경·해지는 Google Play에서 언제든 할 수 있어요" to
            "You can change the payment method or cancel anytime on Google Play",

        // ── Expire subtitle / dialog ──
        "구독하고 계속 이용하기" to "Subscribe to keep using",
        "이용권이 끝나면 무료 버전으로 돌아가요. 모은 코인은 그대로예요." to
            "When it ends, you'll go back to the free version. Your coins will be kept.",
        "남은 기간 뒤에 이어 붙어요." to "It will be added after the remaining period.",
        "연장" to "Extend",

        // ── Errors / status ──
        "광고를 끝까지 보면 코인을 받을 수 있어요" to "Watch the ad to the end to get coins",
        "오늘은 광고로 더 받을 수 없어요. 내일 다시 할 수 있어요" to
            "No more coins from ads today. Try again tomorrow",
        "지금은 광고가 없어요. 잠시 후 다시 시도해 주세요" to
            "No ads available right now. Please try again later",
        "코인을 쓰지 못했어요" to "Couldn't use coins",
        "출석 체크 +1코인" to "Check-in +1 coin",
        "코인 프리미엄을 시작했어요" to "Premium via coins started",
        "기능 사용권을 받았어요" to "Tool-use pass received",

        // ── Sheet templates ──
        "월간 구독" to "Monthly plan",
        "연간 구독" to "Yearly plan",
        "주간 구독" to "Weekly plan",
        "광고 없음과 모든 도구 · 구독하거나 코인으로 이용" to
            "No ads, all tools · Subscribe or use via coins",

        // ── Toast / clipboard ──
        "주소를 복사했어요" to "Link copied",

        // ── Format templates ──
        "버전 " to "Version ",
        "로그인하지 못했어요: " to "Login failed: ",
        "Google로 로그인" to "Sign in with Google",
        "코인 프리미엄 · " to "Coin premium · ",

        // ── Google account ──
        "Google 계정" to "Google account",
        "로그아웃하면 이 휴대폰에서 코인·이용권이 보이지 않아요. 다시 로그인하면 그대로 돌아와요." to
            "After logging out, coins and passes won't show on this phone. Log in again to recover them.",
        "로그인하면 코인과 문서함이 이 계정으로 자동 동기화돼요" to
            "Coins and the document box will sync to this account automatically",

        // ── Delete account ──
        "모아오피스에 있는 회원 정보, 코인·이용권 기록, 내 문서함(동기화한 문서)이 모두 지워지고 되돌릴 수 없어요.\n이 휴대폰의 문서는 그대로 남아요. Google Play 구독은 여기서 해지되지 않아요 — Play 스토어 › 구독에서 해지해 주세요." to
            "Account info, coin & pass history, and your document box (synced documents) on the MoaOffice server will be permanently deleted.\nDocuments on this phone remain. Google Play subscriptions are NOT canceled here — cancel in Play Store › Subscriptions.",
        "문서·한글·PDF를 무료로 여는 모아오피스 써 보아요 👉 " to
            "Try MoaOffice to open documents, HWP, PDF for free 👉 ",

        // ── Invite extra ──
        "날짜를 확인해 주세요." to "Please check the date.",
        "먼저 로그인해 주세요." to "Please log in first.",
        "오늘은 이미 출석했어요." to "You've already checked in today.",
        "알 수 없는 항목이에요." to "Unknown item.",
        "사용권이 없어요." to "You don't have a pass.",
        "코인이 부족해요." to "Not enough coins.",

        // ── Preview ──
        "파일 열어 보기" to "Open other file",
        "PDF · 한글(HWP) · 워드 · 엑셀 · PPT" to "PDF · HWP · Word · Excel · PPT",
        "이 파일을 열 수 없어요" to "Can't open this file",
        "아직 지원하지 않는 형식이에요." to "This file format isn't supported yet.",
        "파일이 너무 커서 열 수 없어요." to "File is too large to open.",
        "파일에 접근할 수 없어요. 파일을 다시 골라 주세요." to
            "Couldn't access the file. Please choose it again.",
        "암호가 걸린 파일이에요." to "File is password protected.",
        "파일이 손상되었거나 형식이 맞지 않아요." to "File is damaged or invalid.",
        "알 수 없는 이유로 열지 못했어요." to "Couldn't open for an unknown reason.",
        "다른 앱으로 열기" to "Open with other app",
    )

    /** 영→한 역매핑 (Locale.KOREAN에서 번역값을 한국어로 되돌리기 위함). */
    private val reverseMap: Map<String, String> by lazy {
        // ASCII로만 된 번역을 먼저 채우고, 그 외 문자가 들어간 번역을 나중에 채운다.
        val rev = HashMap<String, String>(map.size)
        // Fills the inverse with every English value made only of ASCII code units (Char.code
        // below 128), sized to map.size because the inverse can never hold more entries than the
        // forward table. Where two Korean keys share an English value, the later write wins. "출석"
        // and "출석 체크" share "Check-in", and "카카오톡으로 친구 초대" and "카카오톡으로 초대하기" share "Invite via
        // KakaoTalk". The order within a pass follows the HashMap's iteration order, not the order
        // of the source literal, so which Korean key survives for such a value is not set by the
        // source.
        map.forEach { (ko, en) -> if (en.all { it.code < 128 }) rev[en] = ko }
        // Second pass over the values that contain any code unit of 128 or more. Examples are
        // "Loading ad…" with its ellipsis, the account-deletion notice with an em dash and "›",
        // and the share text ending in an emoji, whose two surrogate halves are both above 127.
        // These entries are written after the all-ASCII ones.
        map.forEach { (ko, en) -> if (!en.all { it.code < 128 }) rev[en] = ko }
        rev
    }

    /** 영→한 복원. 매핑 없으면 "N coins" 패턴을 한국어로, 그 외엔 그대로. */
    fun toKo(en: String): String {
        // An exact reverse hit returns at once: "Check in +1" gives back "출석하기 +1", and "coin"
        // gives "코인" because the English table maps the bare unit. The first call builds
        // reverseMap by inverting the whole English table; later calls reuse it. Matching is
        // case-sensitive and covers the whole string, so "check in +1", or a value with extra
        // spaces, misses and falls through to the numeric checks below.
        reverseMap[en]?.let { return it }
        // A bare integer is read as a coin count. "120" becomes "120 코인", and "007" becomes "7
        // 코인", because toIntOrNull yields 7 and the result is printed from the Int rather than the
        // original text. A number outside Int range, such as "99999999999", parses to null, so the
        // text moves on to the next check unchanged.
        en.toIntOrNull()?.let { return "$it 코인" }
        // Splits on the single space character only. "120 coin" gives ["120", "coin"], while "120
        // coin" with two spaces gives three parts and "120\tcoin" gives one part. Neither of those
        // reaches the conversion below.
        val parts = en.split(" ")   // "120 coin"
        // Accepts exactly two parts, a number and the lowercase singular "coin", which is the
        // shape coinLabel builds for English: coinLabel(5) = "5 coin", which maps back to "5 코인".
        // "5 coins", "5 Coin" or "five coin" fail this test and fall to the last return.
        if (parts.size == 2 && parts[1] == "coin") parts[0].toIntOrNull()?.let { return "$it 코인" }
        // Anything else is returned as given, so English text with no table entry and no coin
        // shape still reaches the screen, in English.
        return en
    }

    // ── 베트남어 번역 테이블 ──

    /** 한국어 원문 → 베트남어. */
    private val viDelegate: Lazy<Map<String, String>> = lazy { hashMapOf(

        // ── Entry sheet ──
        "카카오톡으로 친구 초대" to "Mời bạn bè qua KakaoTalk",
        "WhatsApp으로 친구 초대" to "Mời bạn bè qua WhatsApp",
        "친구 초대하기" to "Mời bạn bè",
        "광고 보고 코인 받기" to "Xem quảng cáo nhận xu",
        "받기" to "Nhận",
        "초대" to "Mời",
        "회원가입하고 코인 받기" to "Đăng ký nhận xu",
        "가입" to "Đăng ký",
        "오늘 출석 체크" to "Điểm danh hôm nay",
        "내일 다시 받을 수 있어요" to "Ngày mai nhận lại được",
        "하루 한 번, 1코인" to "Mỗi ngày 1 lần, 1 xu",
        "출석" to "Điểm danh",
        "카카오톡" to "KakaoTalk",
        "카카오톡으로 초대하기" to "Mời qua KakaoTalk",
        "WhatsApp으로 초대하기" to "Mời qua WhatsApp",
        "다른 앱으로 공유하기" to "Chia sẻ qua ứng dụng khác",

        // ── Sheet shared ──
        "코인" to "Xu",
        "내역" to "Lịch sử",
        "보유 코인" to "Xu hiện có",
        "오늘 광고로 받은 코인 " to "Xu từ quảng cáo hôm nay ",
        "출석 완료" to "Đã điểm danh",
        "출석하기 +1" to "Điểm danh +1",
        "광고를 불러오는 중이에요" to "Đang tải quảng cáo",
        "친구가 회원가입하면 초대한 사람이 코인을 받아요. 초대하려면 먼저 로그인해 주세요." to
            "Khi bạn bè đăng ký, người mời sẽ nhận xu. Hãy đăng nhập trước để mời.",

        // ── Redeem ──
        "코인으로 쓰기" to "Dùng xu",
        "프리미엄 구독" to "Đăng ký Premium",
        "프리미엄 1일" to "Premium 1 ngày",
        "광고 없이 모든 기능" to "Mọi tính năng, không quảng cáo",
        "프리미엄 3일" to "Premium 3 ngày",
        "기능 1회" to "1 lần dùng tính năng",
        "워터마크 없이 저장 등" to "Lưu không hình mờ, v.v.",
        "기능 2회" to "2 lần dùng tính năng",
        "1회씩 나눠 써요" to "Dùng từng lần một",
        "곧 사라지는 코인: " to "Xu sắp hết hạn: ",
        "광고·가입·친구 초대로만 받아요 · 90일 유효 · 이 계정에서만 사용, 현금 전환 불가" to
            "Chỉ nhận từ quảng cáo, đăng ký, mời bạn · hiệu lực 90 ngày · chỉ dùng cho tài khoản này, không đổi ra tiền",

        // ── Perk ──
        "기능 사용권 1장" to "1 vé tính năng",
        "기능 사용권 2장" to "2 vé tính năng",
        " · 남은 기간이 있으면 뒤에 이어 붙어요" to " · Nếu còn thời hạn, sẽ được cộng thêm phía sau",
        "쓰기" to "Dùng",

        // ── History ──
        "코인 내역" to "Lịch sử xu",
        "아직 내역이 없어요" to "Chưa có lịch sử",

        // ── Shop screen ──
        "광고 시청" to "Xem quảng cáo",
        "출석 체크" to "Điểm danh",
        "회원가입" to "Đăng ký",
        "친구 초대" to "Mời bạn bè",
        "이 휴대폰에서 모은 코인" to "Xu tích lũy trên điện thoại này",
        "받음" to "Đã nhận",
        "기능 사용권 사용" to "Đã dùng vé tính năng",
        "코인은 얻은 날부터 90일 동안 쓸 수 있어요. 먼저 얻은 코인부터 써요." to
            "Xu dùng được trong 90 ngày kể từ ngày nhận. Xu nhận trước sẽ được dùng trước.",
        "코인을 확인하는 중이에요" to "Đang xác nhận xu",
        "잠시 뒤 코인 화면에서 확인할 수 있어요" to "Bạn sẽ thấy trên màn hình xu sau giây lát",
        "지금 보유 코인" to "Xu hiện có",
        "프리미엄 1일을 쓸 수 있어요" to "Đủ dùng Premium 1 ngày",
        "기능 사용권으로 이번만 쓸 수 있어요." to "Dùng vé tính năng cho lần này.",
        "PC에서도 모아오피스" to "MoaOffice trên máy tính",
        "주소 복사" to "Sao chép liên kết",

        // ── Main screen ──
        "내 코인" to "Xu của tôi",
        "광고·출석·친구 초대로 모으기" to "Tích xu qua quảng cáo, điểm danh, mời bạn",
        "이 휴대폰에 저장 중 · 로그인하면 계정에 보관" to "Đang lưu trên điện thoại · đăng nhập để giữ trong tài khoản",
        "끝남" to "Đã hết",
        "광고 없음 (배너·전면·앱 시작 광고)" to "Không quảng cáo (biểu ngữ, toàn màn hình, khi mở ứng dụng)",
        "모든 도구 무제한 (스캔·변환·서명·글자 인식)" to "Mọi công cụ không giới hạn (quét, chuyển đổi, ký, nhận dạng chữ)",
        "프리미엄 구독 중" to "Đang đăng ký Premium",
        "다음 결제일" to "Ngày thanh toán tiếp theo",
        "결제 금액" to "Số tiền",
        "코인 프리미엄 이용 중" to "Đang dùng Premium bằng xu",
        "1일" to "1 ngày",
        "3일" to "3 ngày",

        // ── Premium tab ──
        "프리미엄 혜택" to "Quyền lợi Premium",
        "Google Play에서 구독 관리" to "Quản lý gói trên Google Play",
        "결제 수단 변경·해지는 Google Play에서 언제든 할 수 있어요" to
            "Đổi phương thức thanh toán hoặc hủy bất cứ lúc nào trên Google Play",

        // ── Expire subtitle / dialog ──
        "구독하고 계속 이용하기" to "Đăng ký để tiếp tục dùng",
        "이용권이 끝나면 무료 버전으로 돌아가요. 모은 코인은 그대로예요." to
            "Khi hết hạn, bạn quay về bản miễn phí. Xu vẫn được giữ.",
        "남은 기간 뒤에 이어 붙어요." to "Sẽ được cộng sau thời hạn còn lại.",
        "연장" to "Gia hạn",

        // ── Errors / status ──
        "광고를 끝까지 보면 코인을 받을 수 있어요" to "Xem hết quảng cáo để nhận xu",
        "오늘은 광고로 더 받을 수 없어요. 내일 다시 할 수 있어요" to
            "Hôm nay không thể nhận thêm từ quảng cáo. Hãy thử lại vào ngày mai",
        "지금은 광고가 없어요. 잠시 후 다시 시도해 주세요" to
            "Hiện không có quảng cáo. Vui lòng thử lại sau",
        "코인을 쓰지 못했어요" to "Không thể dùng xu",
        "출석 체크 +1코인" to "Điểm danh +1 xu",
        "코인 프리미엄을 시작했어요" to "Đã bắt đầu Premium bằng xu",
        "기능 사용권을 받았어요" to "Đã nhận vé tính năng",

        // ── Sheet templates ──
        "월간 구독" to "Gói tháng",
        "연간 구독" to "Gói năm",
        "주간 구독" to "Gói tuần",
        "광고 없음과 모든 도구 · 구독하거나 코인으로 이용" to
            "Không quảng cáo, mọi công cụ · Đăng ký hoặc dùng xu",

        // ── Toast / clipboard ──
        "주소를 복사했어요" to "Đã sao chép liên kết",

        // ── Format templates ──
        "버전 " to "Phiên bản ",
        "로그인하지 못했어요: " to "Không thể đăng nhập: ",
        "Google로 로그인" to "Đăng nhập bằng Google",
        "코인 프리미엄 · " to "Premium bằng xu · ",

        // ── Google account ──
        "Google 계정" to "Tài khoản Google",
        "로그아웃하면 이 휴대폰에서 코인·이용권이 보이지 않아요. 다시 로그인하면 그대로 돌아와요." to
            "Sau khi đăng xuất, xu và quyền sử dụng sẽ không hiện trên điện thoại này. Đăng nhập lại để lấy lại.",
        "로그인하면 코인과 문서함이 이 계정으로 자동 동기화돼요" to
            "Xu và kho tài liệu sẽ tự đồng bộ với tài khoản này",

        // ── Delete account ──
        "모아오피스 서버에 있는 회원 정보, 코인·이용권 기록, 내 문서함(동기화한 문서)이 모두 지워지고 되돌릴 수 없어요.\n이 휴대폰의 문서는 그대로 남아요. Google Play 구독은 여기서 해지되지 않아요 — Play 스토어 › 구독에서 해지해 주세요." to
            "Thông tin tài khoản, lịch sử xu và quyền sử dụng, kho tài liệu (đã đồng bộ) trên máy chủ MoaOffice sẽ bị xóa vĩnh viễn.\nTài liệu trên điện thoại này vẫn giữ nguyên. Gói Google Play không bị hủy tại đây — hãy hủy trong Play Store › Gói đăng ký.",
        "문서·한글·PDF를 무료로 여는 모아오피스 써 봐요 👉 " to
            "Thử MoaOffice mở tài liệu, HWP, PDF miễn phí 👉 ",

        // ── Invite extra ──
        "날짜를 확인해 주세요." to "Vui lòng kiểm tra ngày.",
        "먼저 로그인해 주세요." to "Vui lòng đăng nhập trước.",
        "오늘은 이미 출석했어요." to "Hôm nay bạn đã điểm danh rồi.",
        "알 수 없는 항목이에요." to "Mục không xác định.",
        "사용권이 없어요." to "Bạn không có vé.",
        "코인이 부족해요." to "Không đủ xu.",

        // ── Preview ──
        "파일 열어 보기" to "Mở thử một tệp",
        "PDF · 한글(HWP) · 워드 · 엑셀 · PPT" to "PDF · HWP · Word · Excel · PPT",
        "이 파일을 열 수 없어요" to "Không thể mở tệp này",
        "아직 지원하지 않는 형식이에요." to "Định dạng này chưa được hỗ trợ.",
        "파일이 너무 커서 열 수 없어요." to "Tệp quá lớn để mở.",
        "파일에 접근할 수 없어요. 파일을 다시 골라 주세요." to
            "Không thể truy cập tệp. Vui lòng chọn lại.",
        "암호가 걸린 파일이에요." to "Tệp được bảo vệ bằng mật khẩu.",
        "파일이 손상되었거나 형식이 맞지 않아요." to "Tệp bị hỏng hoặc sai định dạng.",
        "알 수 없는 이유로 열지 못했어요." to "Không mở được vì lý do không xác định.",
        "다른 앱으로 열기" to "Mở bằng ứng dụng khác",
    ) }

    // 베트남어 역매핑 — map의 한국어 원문 중 vi에 번역이 있는 것만 뒤집는다.
    private val reverseViMap: Map<String, String> by lazy {
        // Builds the Vietnamese inverse from the English table's keys rather than from vi itself,
        // so only Korean strings present in both tables are reversed. vi entries whose key the
        // English table lacks or spells differently, such as "쓰기", "주소 복사" or "1회씩 나눠 써요", get no
        // inverse. For a repeated Vietnamese value, toMap keeps the last pair. "Điểm danh" (from
        // "출석" and "출석 체크") and "Xu hiện có" (from "보유 코인" and "지금 보유 코인") therefore resolve to
        // whichever key the HashMap iterates last. Reading vi here builds the Vietnamese table if
        // it is not built yet.
        map.keys.mapNotNull { ko -> vi[ko]?.let { it to ko } }.toMap()
    }

    /** 베트남→한 복원. 매핑 없으면 "N xu"를 한국어로, 그 외엔 그대로. */
    fun toKoVi(vi: String): String {
        // An exact inverse hit comes first: "Đã điểm danh" returns "출석 완료". The first call builds
        // reverseViMap. Matching is case-sensitive over the whole string, so different
        // capitalization or spacing misses.
        reverseViMap[vi]?.let { return it }
        // A bare integer becomes a Korean coin count: "15" gives "15 코인", and "015" gives "15 코인"
        // because the number is printed from the parsed Int. Values beyond Int range stay as text
        // and go on to the split check.
        vi.toIntOrNull()?.let { return "$it 코인" }
        // Splits on single spaces only. "120 xu" gives ["120", "xu"], while a double space, a tab
        // or extra words give a different part count and skip the conversion.
        val parts = vi.split(" ")   // "120 xu"
        // Requires the lowercase "xu" that coinLabel and coinsWonLabel both emit for Vietnamese,
        // so coinLabel(3) = "3 xu" maps back to "3 코인". "3 Xu", written with the capital the vi
        // table uses for "코인", does not pass this test.
        if (parts.size == 2 && parts[1] == "xu") parts[0].toIntOrNull()?.let { return "$it 코인" }
        // Unmatched Vietnamese text is returned as given.
        return vi
    }

    /** Korean preset text → current-language value. No mapping → unchanged. */
    fun t(ko: String): String = when (I18n.lang) {
        // I18n.lang is read on every call and nothing is cached, so a language change applies to
        // the next call. English reads the eagerly built English table. A missing key returns the
        // Korean input itself, so an untranslated string stays readable rather than blank. For
        // example, t("내역") gives "History", while t("새 문구") gives "새 문구".
        Lang.ENGLISH -> map[ko] ?: ko
        // Vietnamese reads vi, so the first Vietnamese call builds that table, and a missing key
        // again falls back to the Korean input. Any other I18n.lang value goes to the else branch
        // and returns the Korean unchanged, so this function does not read the Japanese, Chinese
        // or Indonesian tables.
        Lang.VIETNAMESE -> vi[ko] ?: ko
        else -> ko
    }

    /** "%d 코인" 합성 (영어는 숫자 먼저, 한국어는 숫자+접미사). */
    fun coinLabel(n: Int): String = when (I18n.lang) {
        // English puts the count first, then a space and the singular "coin" for every n:
        // coinLabel(1) = "1 coin" and coinLabel(120) = "120 coin". This is the exact form toKo
        // converts back to Korean. The language is read on each call, so a label built before a
        // switch is not updated.
        Lang.ENGLISH -> "$n coin"
        // Vietnamese gives "120 xu", which toKoVi turns back into "120 코인". The else branch writes
        // Korean with a space between number and unit, "120 코인", which is the same shape both
        // reverse functions produce.
        Lang.VIETNAMESE -> "$n xu"
        else -> "$n 코인"
    }

    /** "XX일" 합성 (영어는 숫자 먼저). */
    fun daysLabel(days: Int): String = when (I18n.lang) {
        // English gives a hyphenated form with no trailing space: daysLabel(3) = "3-day". It reads
        // as a modifier before a noun, as in the trailing example, and the caller adds the
        // following word.
        Lang.ENGLISH -> "$days-day"                          // "1-day plan" / "3-day plan"
        // Vietnamese capitalizes the unit, so daysLabel(3) = "3 Ngày". Korean attaches the unit
        // with no space, "3일", matching the table keys "1일" and "3일".
        Lang.VIETNAMESE -> "$days Ngày"
        else -> "${days}일"
    }

    /** "%d코인" 합성. */
    fun coinsWonLabel(n: Int): String = when (I18n.lang) {
        // English here is plural for every n: coinsWonLabel(5) = "5 coins", where coinLabel(5) =
        // "5 coin". toKo does not convert this plural form back to Korean.
        Lang.ENGLISH -> "$n coins"
        // Vietnamese gives the same "5 xu" as coinLabel. Korean joins number and unit with no
        // space, "5코인", where coinLabel writes "5 코인".
        Lang.VIETNAMESE -> "$n xu"
        else -> "${n}코인"
    }

    /** "프리미엄 N일" 합성. */
    fun premiumDays(n: Int): String = when (I18n.lang) {
        // English puts the count first: premiumDays(3) = "3 days of Premium". The word "days" is
        // fixed text for any n.
        Lang.ENGLISH -> "$n days of Premium"
        // Vietnamese gives "3 ngày Premium". Korean gives "프리미엄 3일", with the count after the
        // word, the same shape as the table keys "프리미엄 1일" and "프리미엄 3일".
        Lang.VIETNAMESE -> "$n ngày Premium"
        else -> "프리미엄 ${n}일"
    }

    // The Vietnamese coin message templates and the accessors that expose them.

    val vi: Map<String, String>
        get() = viDelegate.value

    // Each entry pairs a Korean message pattern with the Vietnamese parts to join;
    // an Int part is the index of the captured group to insert at that position.
    val viTpl: List<Pair<Regex, List<Any>>> by lazy {
        // Pieces follow Vietnamese word order, so captured parts can move. "초대한 친구 3명 · +6코인"
        // captures "3" and "6" and gives "Đã mời 3 bạn · +6 xu". "X 무료 OCR 2회를 모두 사용했어요" captures
        // "X", "OCR" and "2", and the list [.., 2, .., 1, .., 0] gives "Bạn đã dùng hết 2 lượt OCR
        // miễn phí X". "5코인으로 이번만 쓰기" also fits the general "(.+?)코인으로 (.+?)" entry, so its own
        // entry sits above it and a top-down scan meets it first. DOT_MATCHES_ALL lets a capture
        // span a line break.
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

/**
 * Chinese text for the coin, premium, login and file-open screens, looked up by the exact Korean
 * string that would otherwise be shown. Built at most once per process; the default lazy delegate
 * is synchronized, so concurrent first reads still build it once.
 */
        // 한국어 원문을 키로 하는 중국어 번역 (처음 쓸 때 만든다).
        private val zhDelegate: Lazy<Map<String, String>> = lazy {
            // Values use traditional characters (邀請, 廣告, 帳號) and put a space between Chinese text
            // and Latin words or digits, as in "用 KakaoTalk 邀請朋友" and "進階版 1 天". Like the Japanese
            // and Vietnamese tables, it has "주소 복사" and "쓰기", which the English table lacks.
            // Several keys share a value: "출석" and "출석 체크" both give "簽到", and "친구 초대하기" and "친구
            // 초대" both give "邀請朋友".
            hashMapOf(
                "카카오톡으로 친구 초대" to "用 KakaoTalk 邀請朋友",
                "WhatsApp으로 친구 초대" to "用 WhatsApp 邀請朋友",
                "친구 초대하기" to "邀請朋友",
                "광고 보고 코인 받기" to "看廣告領金幣",
                "받기" to "領取",
                "초대" to "邀請",
                "회원가입하고 코인 받기" to "註冊領金幣",
                "가입" to "註冊",
                "오늘 출석 체크" to "今日簽到",
                "내일 다시 받을 수 있어요" to "明天可再領取",
                "하루 한 번, 1코인" to "每天一次，1 枚金幣",
                "출석" to "簽到",
                "카카오톡" to "KakaoTalk",
                "카카오톡으로 초대하기" to "用 KakaoTalk 邀請",
                "WhatsApp으로 초대하기" to "用 WhatsApp 邀請",
                "다른 앱으로 공유하기" to "用其他應用程式分享",
                "코인" to "金幣",
                "내역" to "紀錄",
                "보유 코인" to "持有金幣",
                "오늘 광고로 받은 코인 " to "今天看廣告得到的金幣 ",
                "출석 완료" to "已簽到",
                "출석하기 +1" to "簽到 +1",
                "광고를 불러오는 중이에요" to "正在載入廣告",
                "친구가 회원가입하면 초대한 사람이 코인을 받아요. 초대하려면 먼저 로그인해 주세요." to
                    "朋友註冊後，邀請人可獲得金幣。請先登入再邀請。",
                "코인으로 쓰기" to "用金幣兌換",
                "프리미엄 구독" to "訂閱進階版",
                "프리미엄 1일" to "進階版 1 天",
                "광고 없이 모든 기능" to "無廣告，所有功能",
                "프리미엄 3일" to "進階版 3 天",
                "기능 1회" to "功能 1 次",
                "워터마크 없이 저장 등" to "無浮水印儲存等",
                "기능 2회" to "功能 2 次",
                "1회씩 나눠 써요" to "可分次使用",
                "곧 사라지는 코인: " to "即將到期的金幣：",
                "광고·가입·친구 초대로만 받아요 · 90일 유효 · 이 계정에서만 사용, 현금 전환 불가" to
                    "僅能透過廣告、註冊、邀請朋友獲得 · 有效期 90 天 · 僅限本帳號使用，不可兌現",
                "기능 사용권 1장" to "功能券 1 張",
                "기능 사용권 2장" to "功能券 2 張",
                " · 남은 기간이 있으면 뒤에 이어 붙어요" to " · 若還有剩餘期間，將接續延長",
                "쓰기" to "使用",
                "코인 내역" to "金幣紀錄",
                "아직 내역이 없어요" to "尚無紀錄",
                "광고 시청" to "觀看廣告",
                "출석 체크" to "簽到",
                "회원가입" to "註冊",
                "친구 초대" to "邀請朋友",
                "이 휴대폰에서 모은 코인" to "在此手機收集的金幣",
                "받음" to "已獲得",
                "기능 사용권 사용" to "使用功能券",
                "코인은 얻은 날부터 90일 동안 쓸 수 있어요. 먼저 얻은 코인부터 써요." to
                    "金幣自獲得日起 90 天內可使用，先獲得的金幣會先使用。",
                "코인을 확인하는 중이에요" to "正在確認金幣",
                "잠시 뒤 코인 화면에서 확인할 수 있어요" to "稍後可在金幣畫面確認",
                "지금 보유 코인" to "目前持有金幣",
                "프리미엄 1일을 쓸 수 있어요" to "可兌換進階版 1 天",
                "기능 사용권으로 이번만 쓸 수 있어요." to "可用功能券使用這一次。",
                "PC에서도 모아오피스" to "在電腦上也能用 MoaOffice",
                "주소 복사" to "複製網址",
                "내 코인" to "我的金幣",
                "광고·출석·친구 초대로 모으기" to "透過廣告、簽到、邀請朋友收集",
                "이 휴대폰에 저장 중 · 로그인하면 계정에 보관" to "儲存在此手機 · 登入後保存在帳號",
                "끝남" to "已結束",
                "광고 없음 (배너·전면·앱 시작 광고)" to "無廣告（橫幅、全螢幕、開啟廣告）",
                "모든 도구 무제한 (스캔·변환·서명·글자 인식)" to "所有工具不限次數（掃描、轉換、簽名、文字辨識）",
                "프리미엄 구독 중" to "進階版訂閱中",
                "다음 결제일" to "下次付款日",
                "결제 금액" to "付款金額",
                "코인 프리미엄 이용 중" to "金幣進階版使用中",
                "1일" to "1 天",
                "3일" to "3 天",
                "프리미엄 혜택" to "進階版權益",
                "Google Play에서 구독 관리" to "在 Google Play 管理訂閱",
                "결제 수단 변경·해지는 Google Play에서 언제든 할 수 있어요" to
                    "可隨時在 Google Play 變更付款方式或取消",
                "구독하고 계속 이용하기" to "訂閱以繼續使用",
                "이용권이 끝나면 무료 버전으로 돌아가요. 모은 코인은 그대로예요." to
                    "使用期結束後會回到免費版，已收集的金幣不變。",
                "남은 기간 뒤에 이어 붙어요." to "將接續在剩餘期間之後。",
                "연장" to "延長",
                "광고를 끝까지 보면 코인을 받을 수 있어요" to "看完廣告即可獲得金幣",
                "오늘은 광고로 더 받을 수 없어요. 내일 다시 할 수 있어요" to "今天無法再透過廣告獲得，明天再試",
                "지금은 광고가 없어요. 잠시 후 다시 시도해 주세요" to "目前沒有廣告，請稍後再試",
                "코인을 쓰지 못했어요" to "無法使用金幣",
                "출석 체크 +1코인" to "簽到 +1 枚金幣",
                "코인 프리미엄을 시작했어요" to "已開始金幣進階版",
                "기능 사용권을 받았어요" to "已獲得功能券",
                "월간 구독" to "月訂閱",
                "연간 구독" to "年訂閱",
                "주간 구독" to "週訂閱",
                "광고 없음과 모든 도구 · 구독하거나 코인으로 이용" to "無廣告與所有工具 · 訂閱或使用金幣",
                "주소를 복사했어요" to "已複製網址",
                "버전 " to "版本 ",
                "로그인하지 못했어요: " to "無法登入：",
                "Google로 로그인" to "使用 Google 登入",
                "코인 프리미엄 · " to "金幣進階版 · ",
                "Google 계정" to "Google 帳號",
                "로그아웃하면 이 휴대폰에서 코인·이용권이 보이지 않아요. 다시 로그인하면 그대로 돌아와요." to
                    "登出後，此手機將不會顯示金幣與使用權，重新登入即可恢復。",
                "로그인하면 코인과 문서함이 이 계정으로 자동 동기화돼요" to "登入後，金幣與文件夾會自動同步到此帳號",
                "모아오피스 서버에 있는 회원 정보, 코인·이용권 기록, 내 문서함(동기화한 문서)이 모두 지워지고 되돌릴 수 없어요.\n이 휴대폰의 문서는 그대로 남아요. Google Play 구독은 여기서 해지되지 않아요 — Play 스토어 › 구독에서 해지해 주세요." to
                    "MoaOffice 伺服器上的會員資料、金幣與使用權紀錄、文件夾（已同步的文件）將全部刪除且無法復原。\n此手機上的文件會保留。Google Play 訂閱不會在此取消，請至 Play 商店 › 訂閱取消。",
                "문서·한글·PDF를 무료로 여는 모아오피스 써 봐요 👉 " to "試試免費開啟文件、HWP、PDF 的 MoaOffice 👉 ",
                "날짜를 확인해 주세요." to "請確認日期。",
                "먼저 로그인해 주세요." to "請先登入。",
                "오늘은 이미 출석했어요." to "今天已經簽到了。",
                "알 수 없는 항목이에요." to "未知的項目。",
                "사용권이 없어요." to "沒有功能券。",
                "코인이 부족해요." to "金幣不足。",
                "파일 열어 보기" to "開啟檔案看看",
                "PDF · 한글(HWP) · 워드 · 엑셀 · PPT" to "PDF · HWP · Word · Excel · PPT",
                "이 파일을 열 수 없어요" to "無法開啟此檔案",
                "아직 지원하지 않는 형식이에요." to "尚未支援此格式。",
                "파일이 너무 커서 열 수 없어요." to "檔案太大，無法開啟。",
                "파일에 접근할 수 없어요. 파일을 다시 골라 주세요." to "無法存取檔案，請重新選擇。",
                "암호가 걸린 파일이에요." to "此檔案有密碼保護。",
                "파일이 손상되었거나 형식이 맞지 않아요." to "檔案已損壞或格式不符。",
                "알 수 없는 이유로 열지 못했어요." to "因不明原因無法開啟。",
                "다른 앱으로 열기" to "用其他應用程式開啟",
            )
        }

    // The Chinese coin-message templates: each template is a regex matching a Korean coin
    // message and a list of literal text pieces and capture-group indexes that build the
    // translated text.

    val zh: Map<String, String> get() = zhDelegate.value

    /**
     * Each regex is compiled once, on the first read of zhTpl. Regex.escape quotes each literal
     * run, so the "+" in "끝까지 보면 +", the parentheses in "사용권으로 이번만 쓰기 (" and the "?" in "코인으로
     * 연장할까요?" match as plain characters. "X 무료 OCR 2회를 모두 사용했어요" captures "X", "OCR" and "2", and
     * [0, "的免費", 1, " ", 2, " 次已全部用完"] gives "X的免費OCR 2 次已全部用完". The middle group is lazy, so "X
     * 무료 A B 2회를 모두 사용했어요" splits into "A" and "B 2".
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
     * Every read returns the delegate's value: the first read builds and compiles the list, and
     * later reads get that same list. Order matters for strings that several entries accept. "보유
     * 5코인" fits both the "보유" entry and the final "(.+?)코인" fallback, and the "보유" entry comes
     * first, giving "持有 5 枚金幣" rather than "보유 5 枚金幣". "5코인으로 프리미엄 1일" reaches the general entry
     * and gives "用 5 枚金幣프리미엄 1일", with group 1 appended directly.
     */
    val zhTpl: List<Pair<Regex, List<Any>>> get() = zhTplDelegate.value

    // Lazily built lookup table that maps Korean UI strings to their Indonesian translations.
    private val idDelegate: Lazy<Map<String, String>> = lazy {
        // Builds the Indonesian table, grouped by screen in a different order from the other
        // tables. The grouping has no effect, because lookup is by key. Like the Japanese,
        // Vietnamese and Chinese tables, it has "주소 복사" and "쓰기". "출석" and "출석 체크" both map to
        // "Check-in", and "출석하기 +1" maps to "Check-in +1", so a value here can stand for more than
        // one Korean key.
        hashMapOf(
            // ── 수익 메시지 ──
            "오늘 출석 체크" to "Check-in hari ini",
            "하루 한 번, 1코인" to "Sekali sehari, 1 koin",
            "내일 다시 받을 수 있어요" to "Bisa ambil lagi besok",
            "출석" to "Check-in",

            "회원가입하고 코인 받기" to "Daftar dan dapat koin",
            "가입" to "Daftar",

            "카카오톡으로 친구 초대" to "Undang teman lewat KakaoTalk",
            "WhatsApp으로 친구 초대" to "Undang teman lewat WhatsApp",
            "친구 초대하기" to "Undang teman",
            "친구가 회원가입하면 초대한 사람이 코인을 받아요. 초대하려면 먼저 로그인해 주세요." to
                "Pengundang dapat koin saat teman mendaftar. Masuk dulu untuk mengundang.",
            "초대" to "Undang",
            "카카오톡" to "KakaoTalk",
            "카카오톡으로 초대하기" to "Undang lewat KakaoTalk",
            "WhatsApp으로 초대하기" to "Undang lewat WhatsApp",
            "다른 앱으로 공유하기" to "Bagikan ke aplikasi lain",

            "광고 보고 코인 받기" to "Tonton iklan, dapat koin",
            "받기" to "Ambil",
            "광고를 불러오는 중이에요" to "Memuat iklan",

            // ── 화면 ──
            "코인" to "Koin",
            "보유 코인" to "Koin Anda",
            "오늘 광고로 받은 코인 " to "Koin dari iklan hari ini ",
            "내역" to "Riwayat",

            "출석하기 +1" to "Check-in +1",
            "출석 완료" to "Sudah check-in",

            "코인으로 쓰기" to "Pakai koin",

            "프리미엄 구독" to "Langganan Premium",
            "1일" to "1 hari",
            "3일" to "3 hari",
            "프리미엄 1일" to "Premium 1 hari",
            "프리미엄 3일" to "Premium 3 hari",
            "광고 없이 모든 기능" to "Semua fitur tanpa iklan",
            "워터마크 없이 저장 등" to "Simpan tanpa watermark, dll.",
            "기능 1회" to "1x fitur",
            "기능 2회" to "2x fitur",
            "1회씩 나눠 써요" to "Dipakai satu per satu",
            "곧 사라지는 코인: " to "Koin segera kedaluwarsa: ",
            "광고·가입·친구 초대로만 받아요 · 90일 유효 · 이 계정에서만 사용, 현금 전환 불가" to
                "Hanya dari iklan, pendaftaran, dan undangan · berlaku 90 hari · hanya untuk akun ini, tidak bisa diuangkan",
            "기능 사용권 1장" to "1 tiket fitur",
            "기능 사용권 2장" to "2 tiket fitur",
            " · 남은 기간이 있으면 뒤에 이어 붙어요" to " · Jika masih ada sisa waktu, akan ditambahkan setelahnya",

            "쓰기" to "Pakai",

            // ── 코인 내역 ──
            "코인 내역" to "Riwayat koin",
            "아직 내역이 없어요" to "Belum ada riwayat",
            "광고 시청" to "Menonton iklan",
            "출석 체크" to "Check-in",
            "회원가입" to "Pendaftaran",
            "친구 초대" to "Undangan teman",

            "이 휴대폰에서 모은 코인" to "Koin dari ponsel ini",
            "받음" to "Diterima",
            "기능 사용권 사용" to "Tiket fitur dipakai",
            "코인은 얻은 날부터 90일 동안 쓸 수 있어요. 먼저 얻은 코인부터 써요." to
                "Koin berlaku 90 hari sejak diterima. Koin terlama dipakai lebih dulu.",

            // ── 다이얼로그 ──
            "코인을 확인하는 중이에요" to "Mengonfirmasi koin",
            "잠시 뒤 코인 화면에서 확인할 수 있어요" to "Sebentar lagi akan muncul di layar koin",
            "지금 보유 코인" to "Koin Anda sekarang",
            "프리미엄 1일을 쓸 수 있어요" to "Cukup untuk Premium 1 hari",
            "기능 사용권으로 이번만 쓸 수 있어요." to "Pakai tiket fitur untuk sekali ini.",

            // ── 알림 ──
            "출석 체크 +1코인" to "Check-in +1 koin",
            "코인 프리미엄을 시작했어요" to "Premium koin dimulai",
            "기능 사용권을 받았어요" to "Tiket fitur ditambahkan",

            // ── 설정 화면 레이블 ──
            "PC에서도 모아오피스" to "MoaOffice di PC",
            "주소 복사" to "Salin tautan",
            "내 코인" to "Koin saya",
            "광고·출석·친구 초대로 모으기" to "Kumpulkan lewat iklan, check-in, undangan",
            "이 휴대폰에 저장 중 · 로그인하면 계정에 보관" to "Tersimpan di ponsel ini · masuk untuk menyimpan di akun",
            "끝남" to "Berakhir",
            "광고 없음 (배너·전면·앱 시작 광고)" to "Tanpa iklan (banner, layar penuh, saat membuka aplikasi)",
            "모든 도구 무제한 (스캔·변환·서명·글자 인식)" to "Semua alat tanpa batas (pindai, konversi, tanda tangan, OCR)",

            "프리미엄 구독 중" to "Berlangganan Premium",
            "다음 결제일" to "Pembayaran berikutnya",
            "결제 금액" to "Harga",
            "코인 프리미엄 이용 중" to "Premium koin aktif",

            "프리미엄 혜택" to "Keuntungan Premium",
            "Google Play에서 구독 관리" to "Kelola langganan di Google Play",
            "결제 수단 변경·해지는 Google Play에서 언제든 할 수 있어요" to
                "Ubah metode pembayaran atau batalkan kapan saja di Google Play",
            "구독하고 계속 이용하기" to "Berlangganan untuk lanjut",
            "이용권이 끝나면 무료 버전으로 돌아가요. 모은 코인은 그대로예요." to
                "Setelah habis, kembali ke versi gratis. Koin Anda tetap ada.",
            "남은 기간 뒤에 이어 붙어요." to "Ditambahkan setelah sisa waktu.",
            "연장" to "Perpanjang",

            "주간 구독" to "Mingguan",
            "월간 구독" to "Bulanan",
            "연간 구독" to "Tahunan",
            "광고 없음과 모든 도구 · 구독하거나 코인으로 이용" to
                "Tanpa iklan dan semua alat · berlangganan atau pakai koin",
            "광고를 끝까지 보면 코인을 받을 수 있어요" to "Tonton iklan sampai habis untuk dapat koin",
            "오늘은 광고로 더 받을 수 없어요. 내일 다시 할 수 있어요" to "Tidak bisa dapat lagi dari iklan hari ini. Coba lagi besok",
            "지금은 광고가 없어요. 잠시 후 다시 시도해 주세요" to "Belum ada iklan. Coba lagi sebentar lagi",
            "코인을 쓰지 못했어요" to "Gagal memakai koin",
            "주소를 복사했어요" to "Tautan disalin",
            "버전 " to "Versi ",

            "로그인하지 못했어요: " to "Gagal masuk: ",
            "Google로 로그인" to "Masuk dengan Google",
            "코인 프리미엄 · " to "Premium koin · ",
            "Google 계정" to "Akun Google",

            // ── 확인 다이얼로그 ──
            "로그아웃하면 이 휴대폰에서 코인·이용권이 보이지 않아요. 다시 로그인하면 그대로 돌아와요." to
                "Setelah keluar, koin dan pass tidak tampil di ponsel ini. Masuk lagi untuk mengembalikannya.",

            "로그인하면 코인과 문서함이 이 계정으로 자동 동기화돼요" to
                "Koin dan Dokumen Anda kini otomatis tersinkron ke akun ini",
            "모아오피스 서버에 있는 회원 정보, 코인·이용권 기록, 내 문서함(동기화한 문서)이 모두 지워지고 되돌릴 수 없어요.\n이 휴대폰의 문서는 그대로 남아요. Google Play 구독은 여기서 해지되지 않아요 — Play 스토어 › 구독에서 해지해 주세요." to
                "Info akun, riwayat koin dan pass, serta Dokumen (yang disinkron) di server MoaOffice akan dihapus permanen.\nFile di ponsel ini tetap ada. Langganan Google Play tidak dibatalkan di sini — batalkan di Play Store › Langganan.",

            // ── 공유 텍스트 ──
            "문서·한글·PDF를 무료로 여는 모아오피스 써 봐요 👉 " to
                "Coba MoaOffice, buka dokumen, HWP, PDF gratis 👉 ",

            // ── 에러 메시지 ──
            "날짜를 확인해 주세요." to "Periksa tanggal Anda.",
            "먼저 로그인해 주세요." to "Silakan masuk terlebih dahulu.",
            "오늘은 이미 출석했어요." to "Anda sudah check-in hari ini.",
            "알 수 없는 항목이에요." to "Item tidak dikenal.",
            "사용권이 없어요." to "Anda tidak punya tiket.",
            "코인이 부족해요." to "Koin tidak cukup.",

            // ── 문서 열기 실패 다이얼로그 ──
            "파일 열어 보기" to "Buka file",
            "PDF · 한글(HWP) · 워드 · 엑셀 · PPT" to "PDF · HWP · Word · Excel · PPT",
            "이 파일을 열 수 없어요" to "Tidak bisa membuka file ini",
            "아직 지원하지 않는 형식이에요." to "Format ini belum didukung.",
            "파일이 너무 커서 열 수 없어요." to "File terlalu besar untuk dibuka.",
            "파일에 접근할 수 없어요. 파일을 다시 골라 주세요." to "Tidak bisa mengakses file. Pilih lagi.",
            "암호가 걸린 파일이에요." to "File dilindungi kata sandi.",
            "파일이 손상되었거나 형식이 맞지 않아요." to "File rusak atau formatnya tidak sesuai.",
            "알 수 없는 이유로 열지 못했어요." to "Gagal dibuka karena alasan yang tidak diketahui.",
            "다른 앱으로 열기" to "Buka dengan aplikasi lain",
        )
    }

    /**
     * Reading id builds the Indonesian table on first use, and later reads return the same map.
     * Callers see only the Map, not the private Lazy wrapper, so they cannot ask whether it has
     * been built yet.
     */
    val id: Map<String, String> get() = idDelegate.value

    /** 숫자/변수가 포함된 패턴 — (정규식, [번역 조각 출력 순서]). 정수는 캡처 그룹 번호(0부터), 문자열은 그대로 붙는 조각 */
    private val idTplDelegate: Lazy<List<Pair<Regex, List<Any>>>> = lazy {
        // Unlike the other template lists, these patterns are plain regex text with metacharacters
        // escaped by hand: \+ after "끝까지 보면 " and "친구 ", \( and \) around the ticket count, and \.
        // and \? at sentence ends. A new ".", "+", "?", "(" or ")" added here needs its own
        // backslash, which Regex.escape supplies in the other lists. "사용권으로 이번만 쓰기 (2장)" captures
        // "2" and gives "Pakai tiket sekali ini (2 tersisa)". "초대한 친구 3명 · +6코인" gives "3 teman
        // diundang · +6 koin".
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
     * Each read returns the lazily built list, and the first read compiles all of its patterns.
     * Entries that begin with a capture, such as "(.+?)코인으로 (.+?)", sit below the fixed-prefix
     * ones. The bare "(.+?)코인$" is last because it accepts any text ending in 코인, including "보유
     * 5코인", which the earlier "보유" entry turns into "Anda punya 5 koin".
     */
    val idTpl: List<Pair<Regex, List<Any>>> get() = idTplDelegate.value
}
