package app.docviewer.api

/**
 * Every lookup is keyed by the exact Korean UI string, including trailing spaces and punctuation,
 * so "오늘 광고로 받은 코인 " only matches with its final space. The English table is built eagerly. The
 * Vietnamese table and both reverse tables are built on first use.
 */
object I18nCoin {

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
        // A char with code below 128 is ASCII, so "Loading ad…" (… is 8230) is left for the second
        // pass. Any one English string lands in exactly one pass, so the two passes never write
        // the same key.
        map.forEach { (ko, en) -> if (en.all { it.code < 128 }) rev[en] = ko }
        // When two Korean keys share one English value, such as "Check-in" for "출석" and "출석 체크",
        // the later write wins. That order follows HashMap iteration, not the order of the table.
        map.forEach { (ko, en) -> if (!en.all { it.code < 128 }) rev[en] = ko }
        rev
    }

    /** 영→한 복원. 매핑 없으면 "N coins" 패턴을 한국어로, 그 외엔 그대로. */
    fun toKo(en: String): String {
        // An exact table hit wins over the number patterns below, so "1 day" becomes "1일".
        reverseMap[en]?.let { return it }
        // Any bare integer text is read as a coin count, e.g. "120" → "120 코인", and "-3" → "-3
        // 코인". Digits too large for Int give null and fall through.
        en.toIntOrNull()?.let { return "$it 코인" }
        // The split is on single spaces, so "120  coin" yields three parts and is returned
        // unchanged.
        val parts = en.split(" ")   // "120 coin"
        // Only the singular "coin" that coinLabel produces matches. "120 coins" from coinsWonLabel
        // is returned as is.
        if (parts.size == 2 && parts[1] == "coin") parts[0].toIntOrNull()?.let { return "$it 코인" }
        return en
    }

    // ── 베트남어 번역 테이블 ──

    /** 한국어 원문 → 베트남어. */
    private val vi: Map<String, String> by lazy { hashMapOf(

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
        // Only Korean keys present in both map and vi are reversed, so vi-only keys like "쓰기" have
        // no reverse entry. For shared values, toMap keeps the last pair. For example, "Điểm danh"
        // maps back to whichever of "출석" and "출석 체크" comes later in map.keys.
        map.keys.mapNotNull { ko -> vi[ko]?.let { it to ko } }.toMap()
    }

    /** 베트남→한 복원. 매핑 없으면 "N xu"를 한국어로, 그 외엔 그대로. */
    fun toKoVi(vi: String): String {
        // Inside this function, vi is the String parameter, not the Vietnamese table. The table is
        // only reached through reverseViMap.
        reverseViMap[vi]?.let { return it }
        // A bare integer becomes a coin count, as in toKo: "50" → "50 코인".
        vi.toIntOrNull()?.let { return "$it 코인" }
        // Like toKo, the split is on single spaces; any other spacing leaves the text unchanged.
        val parts = vi.split(" ")   // "120 xu"
        // The match is case-sensitive. "120 xu" from coinLabel matches, but "120 Xu" is returned
        // unchanged.
        if (parts.size == 2 && parts[1] == "xu") parts[0].toIntOrNull()?.let { return "$it 코인" }
        return vi
    }

    /** Korean preset text → current-language value. No mapping → unchanged. */
    fun t(ko: String): String = when (I18n.lang) {
        // A Korean string missing from the table is shown in Korean rather than failing.
        Lang.ENGLISH -> map[ko] ?: ko
        // The first Vietnamese call builds the lazy vi table. Missing keys fall back to Korean, as
        // in English.
        Lang.VIETNAMESE -> vi[ko] ?: ko
        else -> ko
    }

    /** "%d 코인" 합성 (영어는 숫자 먼저, 한국어는 숫자+접미사). */
    fun coinLabel(n: Int): String = when (I18n.lang) {
        // This keeps the singular "N coin" form, which is the only form toKo turns back into "N
        // 코인". For example, 5 gives "5 coin".
        Lang.ENGLISH -> "$n coin"
        // The lowercase "xu" here is what toKoVi matches. The "Xu" in the table is a separate
        // standalone label.
        Lang.VIETNAMESE -> "$n xu"
        else -> "$n 코인"
    }

    /** "XX일" 합성 (영어는 숫자 먼저). */
    fun daysLabel(days: Int): String = when (I18n.lang) {
        // The hyphenated form reads as a modifier before a noun, e.g. 3 → "3-day".
        Lang.ENGLISH -> "$days-day"                          // "1-day plan" / "3-day plan"
        // The result keeps "Ngày" capitalised. It is built directly and not looked up in the vi
        // table.
        Lang.VIETNAMESE -> "$days Ngày"
        else -> "${days}일"
    }

    /** "%d코인" 합성. */
    fun coinsWonLabel(n: Int): String = when (I18n.lang) {
        // This is the plural form, e.g. 120 → "120 coins". toKo does not parse it back.
        Lang.ENGLISH -> "$n coins"
        // Vietnamese has no plural, so this is the same "N xu" text as coinLabel.
        Lang.VIETNAMESE -> "$n xu"
        else -> "${n}코인"
    }

    /** "프리미엄 N일" 합성. */
    fun premiumDays(n: Int): String = when (I18n.lang) {
        // The number leads the phrase, e.g. 3 → "3 days of Premium". Even 1 gives "1 days of
        // Premium", since no singular case is handled.
        Lang.ENGLISH -> "$n days of Premium"
        // The number comes first and "Premium" last, e.g. 3 → "3 ngày Premium".
        Lang.VIETNAMESE -> "$n ngày Premium"
        else -> "프리미엄 ${n}일"
    }
}
