package app.docviewer.api

// Lazily built list of Chinese text templates. Each entry pairs a regular
// expression for the Korean source text with the output pieces: strings are
// copied as they are, integers are indexes of the captured groups to insert.
object I18nLang {

    /**
     * The list is built once, on first access, and that instance is reused afterwards. Kotlin's
     * default lazy delegate is synchronized, so concurrent first reads still build it only once.
     * In each output list, a String is copied literally and an Int is a zero-based position among
     * the capture groups, so 0 means regex group 1. The element type is Any? so both kinds fit in
     * one list, which means nothing here checks that an index is within the pattern's group count.
     */
    val zhTpl: List<Pair<Regex, List<Any?>>> by lazy {
        listOf(
            Regex("^" + Regex.escape("이 개체(") + "(.+?)" + Regex.escape(")는 문서 구조와 묶여 있어 지울 수 없습니다. 표·그림·도형·수식만 지울 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("此物件（", 0, "）與文件結構相連，無法刪除。只能刪除表格、圖片、圖形與方程式。"),
            Regex("^(.+?)" + Regex.escape(" 칸은 여러 줄·여러 열에 걸친 공유 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("儲存格 ", 0, " 是跨多列、多欄的共用公式基準儲存格，此格式無法編輯。"),
            Regex("^" + Regex.escape("고친 문단만 바꾸어 원래 형식(") + "(.+?)" + Regex.escape(") 그대로 저장합니다. 다른 문단과 서식은 바뀌지 않습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("只會變更編輯過的段落，並以原始格式（", 0, "）儲存。其他段落與格式不會改變。"),
            Regex("^" + Regex.escape("고친 칸을 원래 형식(") + "(.+?)" + Regex.escape(") 그대로 저장합니다. 나머지 내용과 서식은 바뀌지 않습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("編輯過的儲存格會以原始格式（", 0, "）儲存。其他內容與格式不會改變。"),
            Regex("^" + Regex.escape("쪽 수: ") + "(.+?)" + Regex.escape(" (이 앱의 배치 기준, 원 작성 프로그램과 다를 수 있음)") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("頁數：", 0, "（依此 App 的排版計算，可能與原始製作程式不同）"),
            Regex("^(.+?)" + Regex.escape(" 칸은 배열 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("儲存格 ", 0, " 是陣列公式的基準儲存格，此格式無法編輯。"),
            Regex("^" + Regex.escape("이 파일의 인코딩(") + "(.+?)" + Regex.escape(")으로 쓸 수 없는 글자가 있습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("有些文字無法以此檔案的編碼（", 0, "）寫入。"),
            Regex("^" + Regex.escape("문서 안의 '") + "(.+?)" + Regex.escape("' 를 찾을 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("在文件中找不到「", 0, "」。"),
            Regex("^(.+?)" + Regex.escape("번째 시트를 찾을 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("找不到第 ", 0, " 個工作表。"),
            Regex("^" + Regex.escape("PDF로 저장했습니다. (") + "(.+?)" + Regex.escape("쪽)") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("已儲存為 PDF（", 0, " 頁）。"),
            Regex("^(.+?)" + Regex.escape("행 자리를 찾지 못했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("找不到第 ", 0, " 列的位置。"),
            Regex("^" + Regex.escape("지원하지 않는 압축 방식(") + "(.+?)" + Regex.escape(")") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("不支援的壓縮方式（", 0, "）"),
            Regex("^(.+?)" + Regex.escape("쪽을 찾을 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("找不到第 ", 0, " 頁。"),
            Regex("^(.+?)" + Regex.escape("개 쪽에서 찾음 · ") + "(.+?)" + Regex.escape("쪽") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("在 ", 0, " 頁中找到 · 第 ", 1, " 頁"),
            Regex("^" + Regex.escape("알 수 없음(") + "(.+?)" + Regex.escape(")") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("未知（", 0, "）"),
            Regex("^(.+?)" + Regex.escape(" · ") + "(.+?)" + Regex.escape("번째 문단") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " · 第 ", 1, " 段"),
            Regex("^" + Regex.escape("시트 ") + "(.+?)" + Regex.escape(", ") + "(.+?)" + Regex.escape("행 ") + "(.+?)" + Regex.escape("열") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("工作表 ", 0, "，第 ", 1, " 列第 ", 2, " 欄"),
            Regex("^" + Regex.escape("이미지 ") + "(.+?)" + Regex.escape("×") + "(.+?)" + Regex.escape(" 픽셀") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("圖片 ", 0, "×", 1, " 像素"),
            Regex("^" + Regex.escape("저장된 값: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("已儲存的值：", 0),
            Regex("^" + Regex.escape("시트 ") + "(.+?)" + Regex.escape(" · ") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("工作表 ", 0, " · "),
            Regex("^(.+?)" + Regex.escape(" 칸 고치기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("編輯儲存格 ", 0),
            Regex("^(.+?)" + Regex.escape("개 셀 · ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 個儲存格 · ", 1),
            Regex("^" + Regex.escape("시트 수: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("工作表數：", 0),
            Regex("^(.+?)" + Regex.escape("쪽 미리보기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("第 ", 0, " 頁預覽"),
            Regex("^" + Regex.escape("저장 (") + "(.+?)" + Regex.escape(")") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("儲存（", 0, "）"),
            Regex("^" + Regex.escape("쪽 수: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("頁數：", 0),
            Regex("^" + Regex.escape("이름: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("名稱：", 0),
            Regex("^" + Regex.escape("형식: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("格式：", 0),
            Regex("^" + Regex.escape(" 외 ") + "(.+?)" + Regex.escape("개") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(" 等 ", 0, " 項"),
            Regex("^" + Regex.escape("버전 ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("版本 ", 0),
            Regex("^(.+?)" + Regex.escape(" 비트") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 位元"),
            Regex("^(.+?)" + Regex.escape("까지") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("至 ", 0),
            Regex("^(.+?)" + Regex.escape("쪽") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("第 ", 0, " 頁"),
            Regex("^(.+?)" + Regex.escape("개") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 個"),
            Regex("^(.+?)" + Regex.escape("번째 문단") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("第 ", 0, " 段"),
            Regex("^(.+?)" + Regex.escape("/") + "(.+?)" + Regex.escape("쪽") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("第 ", 0, "/", 1, " 頁"),
            Regex("^(.+?)" + Regex.escape("쪽을 사진 앱의 MoaOffice 앨범에 저장합니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("將 ", 0, " 頁儲存到相簿 App 的 MoaOffice 相簿。"),
            Regex("^" + Regex.escape("사진 ") + "(.+?)" + Regex.escape("장을 저장했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("已儲存 ", 0, " 張相片。"),
            Regex("^(.+?)" + Regex.escape("쪽 합치기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("合併 ", 0, " 頁"),
            Regex("^" + Regex.escape("글자 읽는 중 ") + "(.+?)" + Regex.escape("/") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("正在辨識文字 ", 0, "/", 1),
            Regex("^" + Regex.escape("넣은 표시 ") + "(.+?)" + Regex.escape("개") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("已加入的標記 ", 0, " 個"),
            Regex("^(.+?)" + Regex.escape("쪽 중 ") + "(.+?)" + Regex.escape("쪽에 서명·워터마크·날짜 도장이 있어요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 頁中有 ", 1, " 頁含有簽名、浮水印或日期章"),
            Regex("^" + Regex.escape("모든 쪽에서 서명·워터마크·날짜 도장 ") + "(.+?)" + Regex.escape("개를 지워 새 PDF로 저장해요. 원래 파일은 그대로 남아요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("將從所有頁面刪除 ", 0, " 個簽名、浮水印與日期章，並儲存為新的 PDF。原始檔案會保留。"),
            Regex("^(.+?)" + Regex.escape(" 배치 · A4 종이 ") + "(.+?)" + Regex.escape("장 (부수는 다음 화면에서 정해요)") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 版面 · A4 紙 ", 1, " 張（份數在下一個畫面設定）"),
            Regex("^" + Regex.escape("사진 앱에 ") + "(.+?)" + Regex.escape("장 저장했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("已將 ", 0, " 張儲存到相簿 App。"),
            Regex("^(.+?)" + Regex.escape("/") + "(.+?)" + Regex.escape("쪽 편집") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("編輯第 ", 0, "/", 1, " 頁"),
            Regex("^" + Regex.escape("사진 앱에 ") + "(.+?)" + Regex.escape("장 저장했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("已將 ", 0, " 張儲存到相簿 App。"),
            Regex("^(.+?)" + Regex.escape("일 무료 체험 후 ") + "(.+?)" + Regex.escape(" ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("免費試用 ", 0, " 天後，每", 1, " ", 2),
            Regex("^(.+?)" + Regex.escape("일 무료 체험이 끝나면 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("씩 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 天免費試用結束後，將", 1, "自動扣款 ", 2, "。試用期間取消就不會收費。在期限結束前 24 小時，都可以隨時在 Google Play › 付款和訂閱 中取消。"),
            Regex("^(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("씩 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("將", 0, "自動扣款 ", 1, "。除非在期限結束前 24 小時取消，否則會自動續訂。可隨時在 Google Play › 付款和訂閱 中取消。"),
            Regex("^(.+?)" + Regex.escape("일 무료 체험") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 天免費試用"),
            Regex("^(.+?)" + Regex.escape(" 무료 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("회를 모두 사용했어요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, "的 ", 2, " 次免費", 1, "已全部用完"),
            Regex("^" + Regex.escape("다음 달 1일에 다시 ") + "(.+?)" + Regex.escape("회가 생겨요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("下個月 1 日會再提供 ", 0, " 次"),
            Regex("^" + Regex.escape("내일 다시 ") + "(.+?)" + Regex.escape("회가 생겨요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("明天會再提供 ", 0, " 次"),
            Regex("^" + Regex.escape("광고 보고 ") + "(.+?)" + Regex.escape(" 1회 더") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("觀看廣告再", 0, " 1 次"),
            Regex("^" + Regex.escape("무료 체험이 ") + "(.+?)" + Regex.escape("일 뒤 끝나요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("免費試用將於 ", 0, " 天後結束"),
            Regex("^(.+?)" + Regex.escape("일 무료 → ") + "(.+?)" + Regex.escape("(") + "(.+?)" + Regex.escape(") → 이후 ") + "(.+?)" + Regex.escape(" ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("免費 ", 0, " 天 → ", 1, "（", 2, "）→ 之後每", 3, " ", 4),
            Regex("^(.+?)" + Regex.escape("(") + "(.+?)" + Regex.escape(") → 이후 ") + "(.+?)" + Regex.escape(" ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf(0, "（", 1, "）→ 之後每", 2, " ", 3),
            Regex("^(.+?)" + Regex.escape("일 무료 체험이 끝나면 ") + "(.+?)" + Regex.escape(" 요금은 ") + "(.+?)" + Regex.escape(", 그 뒤로는 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("가 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " 天免費試用結束後，", 1, "費用為 ", 2, "，之後將", 3, "自動扣款 ", 4, "。試用期間取消就不會收費。在期限結束前 24 小時，都可以隨時在 Google Play › 付款和訂閱 中取消。"),
            Regex("^(.+?)" + Regex.escape(" 요금은 ") + "(.+?)" + Regex.escape(", 그 뒤로는 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("가 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, "費用為 ", 1, "，之後將", 2, "自動扣款 ", 3, "。除非在期限結束前 24 小時取消，否則會自動續訂。可隨時在 Google Play › 付款和訂閱 中取消。"),
            Regex("^" + Regex.escape("첫 ") + "(.+?)" + Regex.escape("개월") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("前 ", 0, " 個月"),
            Regex("^" + Regex.escape("월 약 ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("每月約 ", 0),
        )
    }

}
