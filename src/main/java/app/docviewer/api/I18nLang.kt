package app.docviewer.api

/**
 * Turns already formatted Korean messages into other languages. Each table entry pairs a pattern
 * that matches one whole Korean message with the pieces of its translation. The values that were
 * inserted into the Korean text are recovered through the pattern's capture groups and placed
 * again in the translated text. A translated message can therefore only be produced for Korean
 * wording that one of the patterns reproduces exactly.
 */
class I18nLang {

    /**
     * Japanese table. In each template an Int stands for a capture group of the paired pattern,
     * counted from 0 in the order the (.+?) groups appear, and a String is copied as is. List<Any>
     * does not stop other element types, but only String and Int are used. Every template in this
     * table uses each index from 0 up to its group count minus one, so a group added to a pattern
     * needs a matching Int in its template. Two Ints can sit side by side to join values with
     * nothing between them: in the "무료 ... 회를 모두 사용했어요" entry, groups 1 and 2 are separated by a
     * space in Korean but written back to back here. The bare "(.+?)개" entry keeps only the
     * captured value, so "5개" becomes "5". The list is built on first access only, so the regexes
     * are compiled once per instance, and not at all if no Japanese lookup happens.
     */
    val jaTpl: List<Pair<Regex, List<Any>>> by lazy {
        listOf(
            Regex("^" + Regex.escape("이 개체(") + "(.+?)" + Regex.escape(")는 문서 구조와 묶여 있어 지울 수 없습니다. 표·그림·도형·수식만 지울 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to
                listOf("このオブジェクト（", 0, "）は文書の構造と結びついているため削除できません。削除できるのは表・画像・図形・数式のみです。"),
            Regex("^(.+?)" + Regex.escape(" 칸은 여러 줄·여러 열에 걸친 공유 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to
                listOf("セル ", 0, " は複数の行・列にまたがる共有数式の基準セルのため、この形式では編集できません。"),
            Regex("^"+Regex.escape("고친 문단만 바꾸어 원래 형식(")+"(.+?)"+Regex.escape(") 그대로 저장합니다. 다른 문단과 서식은 바뀌지 않습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("編集した段落だけを変更し、元の形式（", 0, "）のまま保存します。他の段落と書式は変わりません。"),
            Regex("^"+Regex.escape("고친 칸을 원래 형식(")+"(.+?)"+Regex.escape(") 그대로 저장합니다. 나머지 내용과 서식은 바뀌지 않습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("編集したセルを元の形式（", 0, "）のまま保存します。その他の内容と書式は変わりません。"),
            Regex("^"+Regex.escape("쪽 수: ")+"(.+?)"+Regex.escape(" (이 앱의 배치 기준, 원 작성 프로그램과 다를 수 있음)")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("ページ数: ", 0, "（このアプリのレイアウト基準。作成アプリと異なる場合があります）"),
            Regex("^(.+?)"+Regex.escape(" 칸은 배열 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("セル ", 0, " は配列数式の基準セルのため、この形式では編集できません。"),
            Regex("^"+Regex.escape("이 파일의 인코딩(")+"(.+?)"+Regex.escape(")으로 쓸 수 없는 글자가 있습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("このファイルの文字コード（", 0, "）では書けない文字があります。"),
            Regex("^"+Regex.escape("문서 안의 '")+"(.+?)"+Regex.escape("' 를 찾을 수 없습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("文書内に「", 0, "」が見つかりません。"),
            Regex("^(.+?)"+Regex.escape("번째 시트를 찾을 수 없습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "番目のシートが見つかりません。"),
            Regex("^"+Regex.escape("PDF로 저장했습니다. (")+"(.+?)"+Regex.escape("쪽)")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("PDFとして保存しました（", 0, "ページ）。"),
            Regex("^(.+?)"+Regex.escape("행 자리를 찾지 못했습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "行目の位置が見つかりませんでした。"),
            Regex("^"+Regex.escape("지원하지 않는 압축 방식(")+"(.+?)"+Regex.escape(")")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("対応していない圧縮方式（", 0, "）"),
            Regex("^(.+?)"+Regex.escape("쪽을 찾을 수 없습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ページが見つかりません。"),
            Regex("^(.+?)"+Regex.escape("개 쪽에서 찾음 · ")+"(.+?)"+Regex.escape("쪽")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ページで見つかりました · ", 1, "ページ"),
            Regex("^"+Regex.escape("알 수 없음(")+"(.+?)"+Regex.escape(")")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("不明（", 0, "）"),
            Regex("^(.+?)"+Regex.escape(" · ")+"(.+?)"+Regex.escape("번째 문단")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " · ", 1, "番目の段落"),
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(", ")+"(.+?)"+Regex.escape("행 ")+"(.+?)"+Regex.escape("열")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("シート ", 0, "、", 1, "行 ", 2, "列"),
            Regex("^"+Regex.escape("이미지 ")+"(.+?)"+Regex.escape("×")+"(.+?)"+Regex.escape(" 픽셀")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("画像 ", 0, "×", 1, " ピクセル"),
            Regex("^"+Regex.escape("저장된 값: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("保存された値: ", 0),
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(" · ")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("シート ", 0, " · "),
            Regex("^(.+?)"+Regex.escape(" 칸 고치기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("セル ", 0, " を編集"),
            Regex("^(.+?)"+Regex.escape("개 셀 · ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "個のセル · ", 1),
            Regex("^"+Regex.escape("시트 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("シート数: ", 0),
            Regex("^(.+?)"+Regex.escape("쪽 미리보기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ページのプレビュー"),
            Regex("^"+Regex.escape("저장 (")+"(.+?)"+Regex.escape(")")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("保存（", 0, "）"),
            Regex("^"+Regex.escape("쪽 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("ページ数: ", 0),
            Regex("^"+Regex.escape("이름: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("名前: ", 0),
            Regex("^"+Regex.escape("형식: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("形式: ", 0),
            Regex("^"+Regex.escape(" 외 ")+"(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(" ほか", 0, "件"),
            Regex("^"+Regex.escape("버전 ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("バージョン ", 0),
            Regex("^(.+?)"+Regex.escape(" 비트")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ビット"),
            Regex("^(.+?)"+Regex.escape("까지")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "まで"),
            Regex("^(.+?)"+Regex.escape("쪽")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ページ"),
            Regex("^(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0),
            Regex("^(.+?)"+Regex.escape("번째 문단")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "番目の段落"),
            Regex("^(.+?)"+Regex.escape("/")+"(.+?)"+Regex.escape("쪽")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "/", 1, "ページ"),
            Regex("^(.+?)"+Regex.escape("쪽을 사진 앱의 MoaOffice 앨범에 저장합니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ページを写真アプリの MoaOffice アルバムに保存します。"),
            Regex("^"+Regex.escape("사진 ")+"(.+?)"+Regex.escape("장을 저장했습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("写真を", 0, "枚保存しました。"),
            Regex("^(.+?)"+Regex.escape("쪽 합치기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ページを結合"),
            Regex("^"+Regex.escape("글자 읽는 중 ")+"(.+?)"+Regex.escape("/")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("文字を読み取り中 ", 0, "/", 1),
            Regex("^"+Regex.escape("넣은 표시 ")+"(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("追加した印 ", 0, "個"),
            Regex("^(.+?)"+Regex.escape("쪽 중 ")+"(.+?)"+Regex.escape("쪽에 서명·워터마크·날짜 도장이 있어요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "ページ中 ", 1, "ページに署名・透かし・日付スタンプがあります"),
            Regex("^"+Regex.escape("모든 쪽에서 서명·워터마크·날짜 도장 ")+"(.+?)"+Regex.escape("개를 지워 새 PDF로 저장해요. 원래 파일은 그대로 남아요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("すべてのページから署名・透かし・日付スタンプ ", 0, "個を削除して新しい PDF として保存します。元のファイルはそのまま残ります。"),
            Regex("^(.+?)"+Regex.escape(" 배치 · A4 종이 ")+"(.+?)"+Regex.escape("장 (부수는 다음 화면에서 정해요)")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 配置 · A4 用紙 ", 1, "枚（部数は次の画面で設定します）"),
            Regex("^"+Regex.escape("사진 앱에 ")+"(.+?)"+Regex.escape("장 저장했습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("写真アプリに", 0, "枚保存しました。"),
            Regex("^(.+?)"+Regex.escape("/")+"(.+?)"+Regex.escape("쪽 편집")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "/", 1, "ページを編集"),
            Regex("^"+Regex.escape("사진 앱에 ")+"(.+?)"+Regex.escape("장 저장했습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("写真アプリに", 0, "枚保存しました。"),
            Regex("^(.+?)"+Regex.escape("일 무료 체험 후 ")+"(.+?)"+Regex.escape(" ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "日間無料体験後、", 1, "あたり ", 2),
            Regex("^(.+?)"+Regex.escape("일 무료 체험이 끝나면 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("씩 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "日間の無料体験が終わると", 1, " ", 2, "が自動で請求されます。体験中に解約すれば料金はかかりません。期間終了の24時間前まで、Google Play › お支払いと定期購入 からいつでも解約できます。"),
            Regex("^(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("씩 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " ", 1, "が自動で請求され、期間終了の24時間前までに解約しない限り自動更新されます。Google Play › お支払いと定期購入 からいつでも解約できます。"),
            Regex("^(.+?)"+Regex.escape("일 무료 체험")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "日間無料体験"),
            Regex("^(.+?)"+Regex.escape(" 무료 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("회를 모두 사용했어요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " の無料", 1, 2, "回をすべて使いました"),
            Regex("^"+Regex.escape("다음 달 1일에 다시 ")+"(.+?)"+Regex.escape("회가 생겨요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("来月1日にまた", 0, "回使えます"),
            Regex("^"+Regex.escape("내일 다시 ")+"(.+?)"+Regex.escape("회가 생겨요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("明日また", 0, "回使えます"),
            Regex("^"+Regex.escape("광고 보고 ")+"(.+?)"+Regex.escape(" 1회 더")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("広告を見て", 0, "をもう1回"),
            Regex("^"+Regex.escape("무료 체험이 ")+"(.+?)"+Regex.escape("일 뒤 끝나요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("無料体験は", 0, "日後に終了します"),
            Regex("^(.+?)"+Regex.escape("일 무료 → ")+"(.+?)"+Regex.escape("(")+"(.+?)"+Regex.escape(") → 이후 ")+"(.+?)"+Regex.escape(" ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "日間無料 → ", 1, "（", 2, "） → 以降は", 3, "額 ", 4),
            Regex("^(.+?)"+Regex.escape("(")+"(.+?)"+Regex.escape(") → 이후 ")+"(.+?)"+Regex.escape(" ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "（", 1, "） → 以降は", 2, "額 ", 3),
            Regex("^(.+?)"+Regex.escape("일 무료 체험이 끝나면 ")+"(.+?)"+Regex.escape(" 요금은 ")+"(.+?)"+Regex.escape(", 그 뒤로는 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("가 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "日間の無料体験が終わると、", 1, "は", 2, "、その後は", 3, 4, "が自動で請求されます。体験中に解約すれば料金はかかりません。期間終了の24時間前まで、Google Play › お支払いと定期購入 からいつでも解約できます。"),
            Regex("^(.+?)"+Regex.escape(" 요금은 ")+"(.+?)"+Regex.escape(", 그 뒤로는 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("가 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "は", 1, "、その後は", 2, 3, "が自動で請求され、期間終了の24時間前までに解約しない限り自動更新されます。Google Play › お支払いと定期購入 からいつでも解約できます。"),
            Regex("^"+Regex.escape("첫 ")+"(.+?)"+Regex.escape("개월")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("最初の", 0, "か月"),
            Regex("^"+Regex.escape("월 약 ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("月あたり約 ", 0),
        )
    }

    /**
     * English table. It has only five entries: the sheet, row and column location, the save label,
     * and the page count, name and format lines. A Korean message that none of these five patterns
     * matches gets no English template from this list.
     */
    private val enTpl: List<Pair<Regex, List<Any>>> by lazy {
        // The sheet is group 0, the row group 1 and the column group 2, so "시트 2, 3행 4열" becomes
        // "Sheet 2, row 3 column 4".
        listOf(
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(", ")+"(.+?)"+Regex.escape("행 ")+"(.+?)"+Regex.escape("열")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Sheet ", 0, ", row ", 1, " column ", 2),
            Regex("^"+Regex.escape("저장 (")+"(.+?)"+Regex.escape(")")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Save (", 0, ")"),
            Regex("^"+Regex.escape("쪽 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Pages: ", 0),
            Regex("^"+Regex.escape("이름: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Name: ", 0),
            Regex("^"+Regex.escape("형식: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("Format: ", 0),
        )
    }

    /**
     * Chinese table, with the same layout and index rules as the Japanese one. Where Korean uses a
     * bare counter suffix, the Chinese template adds a measure word or wraps the value in "第 … 张".
     * For example, "5개" becomes "5 个", while the Japanese table keeps just "5".
     */
    private val zhTpl: List<Pair<Regex, List<Any>>> by lazy {
        // "시트 2, 3행 4열" becomes "第 2 张, 第 3 行 第 4 列", and "이미지 640×480 픽셀" becomes "图片 640×480
        // 像素". The × sign is copied from the template, not captured.
        listOf(
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(", ")+"(.+?)"+Regex.escape("행 ")+"(.+?)"+Regex.escape("열")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("第 ", 0, " 张, 第 ", 1, " 行 第 ", 2, " 列"),
            Regex("^"+Regex.escape("쪽 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("页数: ", 0),
            Regex("^"+Regex.escape("이름: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("名称: ", 0),
            Regex("^"+Regex.escape("형식: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("格式: ", 0),
            Regex("^"+Regex.escape(" 외 ")+"(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(" 等", 0, " 个"),
            Regex("^"+Regex.escape("버전 ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("版本 ", 0),
            Regex("^(.+?)"+Regex.escape(" 비트")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 位"),
            Regex("^(.+?)"+Regex.escape("까지")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 到"),
            Regex("^(.+?)"+Regex.escape("쪽")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 页"),
            Regex("^(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 个"),
            Regex("^"+Regex.escape("시트 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("表格数: ", 0),
            Regex("^(.+?)"+Regex.escape("쪽 미리보기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 页预览"),
            Regex("^"+Regex.escape("저장 (")+"(.+?)"+Regex.escape(")")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("保存（", 0, "）"),
            Regex("^"+Regex.escape("쪽 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("页数: ", 0),
            Regex("^"+Regex.escape("이름: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("名称: ", 0),
            Regex("^"+Regex.escape("형식: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("格式: ", 0),
            Regex("^(.+?)"+Regex.escape(" · ")+"(.+?)"+Regex.escape("번째 문단")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " · 第 ", 1, " 段"),
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(", ")+"(.+?)"+Regex.escape("행 ")+"(.+?)"+Regex.escape("열")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("第 ", 0, " 张, 第 ", 1, " 行 第 ", 2, " 列"),
            Regex("^"+Regex.escape("이미지 ")+"(.+?)"+Regex.escape("×")+"(.+?)"+Regex.escape(" 픽셀")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("图片 ", 0, "×", 1, " 像素"),
            Regex("^"+Regex.escape("저장된 값: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("已保存的值: ", 0),
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(" · ")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("第 ", 0, " 张 · "),
            Regex("^(.+?)"+Regex.escape(" 칸 고치기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("编辑 ", 0, " 单元格"),
            Regex("^(.+?)"+Regex.escape("개 셀 · ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 个单元格 · ", 1),
            Regex("^"+Regex.escape("시트 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("表格数: ", 0),
            Regex("^(.+?)"+Regex.escape("쪽 미리보기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 页预览"),
            Regex("^"+Regex.escape("저장 (")+"(.+?)"+Regex.escape(")")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("保存（", 0, "）"),
            Regex("^"+Regex.escape("쪽 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("页数: ", 0),
            Regex("^"+Regex.escape("이름: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("名称: ", 0),
            Regex("^"+Regex.escape("형식: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("格式: ", 0),
            Regex("^(.+?)"+Regex.escape(" · ")+"(.+?)"+Regex.escape("번째 문단")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " · 第 ", 1, " 段"),
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(", ")+"(.+?)"+Regex.escape("행 ")+"(.+?)"+Regex.escape("열")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("第 ", 0, " 张, 第 ", 1, " 行 第 ", 2, " 列"),
            Regex("^"+Regex.escape("이미지 ")+"(.+?)"+Regex.escape("×")+"(.+?)"+Regex.escape(" 픽셀")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("图片 ", 0, "×", 1, " 像素"),
            Regex("^"+Regex.escape("저장된 값: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("已保存的值: ", 0),
            Regex("^"+Regex.escape("시트 ")+"(.+?)"+Regex.escape(" · ")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("第 ", 0, " 张 · "),
            Regex("^(.+?)"+Regex.escape(" 칸 고치기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("编辑 ", 0, " 单元格"),
            Regex("^(.+?)"+Regex.escape("개 셀 · ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 个单元格 · ", 1),
            Regex("^"+Regex.escape("시트 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("表格数: ", 0),
            Regex("^"+Regex.escape("쪽 수: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("页数: ", 0),
            Regex("^"+Regex.escape("이름: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("名称: ", 0),
            Regex("^"+Regex.escape("형식: ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("格式: ", 0),
            Regex("^"+Regex.escape(" 외 ")+"(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(" 等", 0, " 个"),
            Regex("^"+Regex.escape("버전 ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("版本 ", 0),
            Regex("^(.+?)"+Regex.escape(" 비트")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 位"),
            Regex("^(.+?)"+Regex.escape("까지")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 到"),
            Regex("^(.+?)"+Regex.escape("쪽")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 页"),
            Regex("^(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 个"),
            Regex("^(.+?)"+Regex.escape("번째 문단")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 段"),
            Regex("^(.+?)"+Regex.escape("/")+"(.+?)"+Regex.escape("쪽")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "/", 1, " 页"),
            Regex("^(.+?)"+Regex.escape("쪽을 사진 앱의 MoaOffice 앨범에 저장합니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "页保存到相册应用的MoaOffice相册中。"),
            Regex("^"+Regex.escape("사진 ")+"(.+?)"+Regex.escape("장을 저장했습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("已保存", 0, "张照片。"),
            Regex("^(.+?)"+Regex.escape("쪽 합치기")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 页合并"),
            Regex("^"+Regex.escape("글자 읽는 중 ")+"(.+?)"+Regex.escape("/")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("正在读取文字 ", 0, "/", 1),
            Regex("^"+Regex.escape("넣은 표시 ")+"(.+?)"+Regex.escape("개")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("已添加标记 ", 0, " 个"),
            Regex("^(.+?)"+Regex.escape("쪽 중 ")+"(.+?)"+Regex.escape("쪽에 서명·워터마크·날짜 도장이 있어요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 页中", 1, " 页有签名、水印、日期印章。"),
            Regex("^"+Regex.escape("모든 쪽에서 서명·워터마크·날짜 도장 ")+"(.+?)"+Regex.escape("개를 지워 새 PDF로 저장해요. 원래 파일은 그대로 남아요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("将删除所有页面的 ", 0, " 个签名、水印、日期章并保存为新的 PDF，原文件保持不变。"),
            Regex("^(.+?)"+Regex.escape(" 배치 · A4 종이 ")+"(.+?)"+Regex.escape("장 (부수는 다음 화면에서 정해요)")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, " 布局 · A4 纸 ", 1, " 张（份数在下一个画面中设置）"),
            Regex("^"+Regex.escape("사진 앱에 ")+"(.+?)"+Regex.escape("장 저장했습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("已保存", 0, "张照片到相册应用。"),
            Regex("^(.+?)"+Regex.escape("/")+"(.+?)"+Regex.escape("쪽 편집")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "/", 1, " 页编辑"),
            Regex("^"+Regex.escape("사진 앱에 ")+"(.+?)"+Regex.escape("장 저장했습니다.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("已保存", 0, "张照片到相册应用。"),
            Regex("^(.+?)"+Regex.escape("일 무료 체험 후 ")+"(.+?)"+Regex.escape(" ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "天免费体验后，", 1, "每", 2),
            Regex("^(.+?)"+Regex.escape("일 무료 체험이 끝나면 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("씩 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "天免费体验结束后将自动收取", 1, "。体验期间取消不会收取费用。可在期限结束前24小时，在Google Play › 付款和定期付款中随时取消。"),
            Regex("^(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("씩 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "将每", 1, "自动续费，除非在期限结束前24小时前取消。可在Google Play › 付款和定期付款中随时取消。"),
            Regex("^(.+?)"+Regex.escape("일 무료 체험")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "天免费体验"),
            Regex("^(.+?)"+Regex.escape(" 무료 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("회를 모두 사용했어요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "的免费", 1, 2, "次已全部使用"),
            Regex("^"+Regex.escape("다음 달 1일에 다시 ")+"(.+?)"+Regex.escape("회가 생겨요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("下月1号会再次增加", 0, "次"),
            Regex("^"+Regex.escape("내일 다시 ")+"(.+?)"+Regex.escape("회가 생겨요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("明天将再次增加", 0, "次"),
            Regex("^"+Regex.escape("광고 보고 ")+"(.+?)"+Regex.escape(" 1회 더")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("观看广告再获得", 0, "1次"),
            Regex("^"+Regex.escape("무료 체험이 ")+"(.+?)"+Regex.escape("일 뒤 끝나요")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("免费体验将在", 0, "天后结束"),
            Regex("^(.+?)"+Regex.escape("일 무료 → ")+"(.+?)"+Regex.escape("(")+"(.+?)"+Regex.escape(") → 이후 ")+"(.+?)"+Regex.escape(" ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "天免费 → ", 1, "（", 2, "） → 之后", 3, "为 ", 4),
            Regex("^(.+?)"+Regex.escape("(")+"(.+?)"+Regex.escape(") → 이후 ")+"(.+?)"+Regex.escape(" ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "（", 1, "） → 之后", 2, "为 ", 3),
            Regex("^(.+?)"+Regex.escape("일 무료 체험이 끝나면 ")+"(.+?)"+Regex.escape(" 요금은 ")+"(.+?)"+Regex.escape(", 그 뒤로는 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("가 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "天免费体验结束后，", 1, "费用为", 2, "，之后将自动收取", 3, 4, "。体验期间取消不会收取费用。可在期限结束前24小时，在Google Play › 付款和定期付款中随时取消。"),
            Regex("^(.+?)"+Regex.escape(" 요금은 ")+"(.+?)"+Regex.escape(", 그 뒤로는 ")+"(.+?)"+Regex.escape(" ")+"(.+?)"+Regex.escape("가 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf(0, "费用为", 1, "，之后将自动收取", 2, 3, "。除非在期限结束前24小时前取消，否则将自在续费。可在Google Play › 付款和定期付款中随时取消。"),
            Regex("^"+Regex.escape("첫 ")+"(.+?)"+Regex.escape("개월")+"$", RegexOption.DOT_MATCHES_ALL) to
                listOf("前", 0, "个月"),
            Regex("^"+Regex.escape("월 약 ")+"(.+?)$", RegexOption.DOT_MATCHES_ALL) to
                listOf("约每月 ", 0),
        )
    }

}
