package app.docviewer.api

/**
 * Chinese text for the coin, premium, login and file-open screens, looked up by the exact Korean
 * string that would otherwise be shown.
 */
class I18nCoin {

    /**
     * Kept in the companion object so every instance shares one map, built at most once per
     * process; the default lazy delegate is synchronized, so concurrent first reads still build it
     * once.
     */
    companion object {
        // 한국어 원문을 키로 하는 중국어 번역 (처음 쓸 때 만든다).
        private val zh by lazy {
            // Keys must match the Korean text character for character, including spaces,
            // punctuation and the "\n" line break; a lookup on a HashMap returns null for any
            // string not listed here. Fragments such as "오늘 광고로 받은 코인 " or " · 남은 기간이 있으면 뒤에 이어
            // 붙어요" keep the same leading or trailing space in their translation, so text joined
            // around them stays spaced the same. Some keys are short pieces ("받기", "코인") and
            // longer sentences containing them are separate entries, so each whole label needs its
            // own key. If a key were ever repeated, the later pair would silently replace the
            // earlier one.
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
    }

}
