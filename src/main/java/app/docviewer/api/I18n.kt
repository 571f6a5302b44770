/*
 * Turns Korean source strings into the current UI language. `lang` picks the language from
 * forceLang, then forceEnglish, then the system locale. `t` returns Korean unchanged. It sends
 * vi/ja/zh/id through `local` and `lookup`, which search per-language tables. Every other code
 * goes to `translate`, which tries the `exact` map and the extra tables, then the regex
 * `templates` with their captured pieces translated recursively, then splits on line breaks and "
 * · ". A string found nowhere comes back in Korean. The two force fields are volatile, so the next
 * read of `lang` on any thread sees a new value.
 */
package app.docviewer.api

import java.util.Locale

// 한국어 원문 s 를 현재 로케일 문구로 바꾼다.
fun tr(s: String): String = I18n.t(s)

/**
 * 엔진·뷰어의 한국어 사용자 문구를 현재 UI 언어로 보여주는 수단.
 * 번역 정책
 * ---------
 *  1) ko는 원문 그대로, vi/ja/zh/id는 언어별 사전, 그 밖의 언어는 영문 사전(exact, templates)을 쓴다.
 *  2) 완전 일치가 우선이고, 숫자 등 가변 부분은 정규표현식 템플릿으로 추출해 다시 번역한다.
 *  3) 어느 사전에도 없는 문구는 한국어 원문 그대로 남는다.
 *
 * 사용
 * ----
 *  - UI 문구(버튼·라벨): pick("한국어", "English").
 *  - 엔진 메시지 등: t("한국어").
 */
object I18n {
    /** true면 "en", false면 "ko". null이면 시스템 언어 사용. */
    @Volatile var forceEnglish: Boolean? = null

    /** UI 언어 강제 — "ko"/"en"/"vi"/"ja"/"zh"/"id". null이면 forceEnglish·시스템 언어 기반. */
    @Volatile var forceLang: String? = null

    /** 현재 UI 언어 코드 — forceLang, forceEnglish, 시스템 기본 언어 순으로 정한다.
     *  지원하지 않는 언어는 "en". */
    val lang: String
        get() {
            // An explicit code wins and is returned as given, with no check against the supported
            // list. forceLang = "fr" yields "fr", which `t` then sends down the English path and
            // `locale` maps to Locale.ENGLISH.
            forceLang?.let { return it }
            // With forceEnglish null, the system locale decides. "ko", "vi" and "ja" map to
            // themselves, and Indonesian is accepted under both "id" and the older Java code "in".
            // Chinese becomes "zh" only when isHant says traditional, so zh-TW gives "zh" while
            // zh-CN gives "en". Every other language gives "en".
            val en = forceEnglish
                ?: return when (java.util.Locale.getDefault().language) {
                    "ko" -> "ko"; "vi" -> "vi"; "ja" -> "ja"; "id", "in" -> "id"
                    "zh" -> if (isHant(java.util.Locale.getDefault())) "zh" else "en"
                    else -> "en"  // 그 밖의 언어는 전부 영문
                }
            // When forceEnglish is set, true gives "en" and false gives "ko"; vi, ja, zh and id
            // can only be forced through forceLang.
            return if (en) "en" else "ko"
        }

    /** 중국어 번체 판정 — script가 Hant면 번체, Hans면 간체, 그 밖에는 국가가 TW/HK/MO인지로 판정. */
    private fun isHant(l: java.util.Locale): Boolean = when (l.script) {
        "Hant" -> true; "Hans" -> false
        else -> l.country in setOf("TW", "HK", "MO")
    }

    /** 한국어가 아니면 true. */
    val english: Boolean get() = lang != "ko"

    /** 현재 UI 언어에 맞는 Locale. */
    val locale: Locale
        get() = when (lang) {
            "id" -> Locale("id", "ID")
            "ja" -> Locale.JAPANESE
            "ko" -> Locale.KOREAN
            "vi" -> Locale("vi")
            "zh" -> Locale.TRADITIONAL_CHINESE
            else -> Locale.ENGLISH
        }

    // 완전 일치 — 고정 문구
    private val exact = mapOf(
        "고침" to "edited",
        "구형 일러스트(Illustrator 8 이하) 파일은 아직 지원하지 않습니다." to "Old Illustrator files (version 8 or earlier) are not supported yet.",
        "엑셀 통합 문서 스트림이 없습니다." to "The Excel workbook stream is missing.",
        "암호가 걸린 엑셀 파일은 편집할 수 없습니다." to "Password-protected Excel files can't be edited.",
        "같은 칸 묶음을 두 번 고칠 수 없습니다. 한 번에 하나씩 저장해 주세요." to "The same cell range can't be edited twice. Please save one change at a time.",
        "XLS 형식은 256열·65536행까지만 쓸 수 있습니다." to "XLS files are limited to 256 columns and 65,536 rows.",
        "이 XLS 파일에는 문자열표가 없어 255자 넘는 글을 넣을 수 없습니다." to "This XLS file has no string table, so text longer than 255 characters can't be added.",
        "한 칸에는 32,767자까지 넣을 수 있습니다." to "A cell can hold up to 32,767 characters.",
        "문자열표가 손상되었습니다." to "The string table is damaged.",
        "파일 인코딩을 확인할 수 없어 저장하지 못했습니다. 보기 메뉴의 인코딩을 바꿔 보세요." to "Couldn't determine the file encoding, so it wasn't saved. Try changing the encoding in the view menu.",
        "엑셀 통합 문서 정보가 없습니다." to "Workbook information is missing.",
        "엑셀 연결 정보가 없습니다." to "Workbook relationship information is missing.",
        "시트 파일이 없습니다." to "The sheet file is missing.",
        "시트 XML 이 손상되었습니다." to "The sheet XML is damaged.",
        "시트 자료가 없습니다." to "The sheet has no data.",
        "표·그림 같은 개체(\ufffc)는 옮기거나 복사할 수 없습니다. 지우기만 할 수 있어요." to "Objects such as tables and images (\ufffc) can't be moved or copied — only deleted.",
        "이 형식에서는 표·그림 같은 개체(\ufffc)를 지울 수 없습니다." to "Objects such as tables and images (\ufffc) can't be deleted in this format.",
        "표·그림 자리(\ufffc)는 지울 수 있지만 옮길 수는 없습니다." to "Table/image placeholders (\ufffc) can be deleted but not moved.",
        "필드·그림 자리(\ufffc)는 옮기거나 지울 수 없습니다." to "Field/image placeholders (\ufffc) can't be moved or deleted.",
        "이 형식은 글자 고치기를 지원하지 않습니다." to "Text editing isn't supported for this format.",
        "워드 문서 본문이 없습니다." to "The Word document body is missing.",
        "워드 97-2003 문서가 아닙니다." to "This is not a Word 97-2003 document.",
        "암호가 걸린 워드 문서는 편집할 수 없습니다." to "Password-protected Word documents can't be edited.",
        "워드 문서 표 정보가 없습니다." to "The Word document table stream is missing.",
        "워드 문서 구조를 읽을 수 없습니다." to "Couldn't read the Word document structure.",
        "본문" to "Body",
        "문단 나누기(엔터)는 넣을 수 없습니다. 줄바꿈으로 넣어 주세요." to "Paragraph breaks (Enter) can't be inserted. Use a line break instead.",
        "한글 문서 머리 정보가 없습니다." to "The HWP file header is missing.",
        "한글(HWP 5) 문서가 아닙니다." to "This is not an HWP 5 document.",
        "암호가 걸린 한글 문서는 편집할 수 없습니다." to "Password-protected HWP documents can't be edited.",
        "배포용 한글 문서는 편집할 수 없습니다." to "Distribution-only HWP documents can't be edited.",
        "본문이 너무 큽니다." to "The document body is too large.",
        "한글 본문이 손상되었습니다." to "The HWP document body is damaged.",
        "한글 본문이 없습니다." to "The HWP document body is missing.",
        "한글 본문 구조가 손상되었습니다." to "The HWP document structure is damaged.",
        "표·글상자" to "Table/Text box",
        "개체 정보를 찾을 수 없어 지울 수 없습니다." to "Object information not found, so it can't be deleted.",
        "이 자리의 숨은 기호는 지울 수 없습니다." to "The hidden mark at this position can't be deleted.",
        "본문을 찾을 수 없습니다." to "Document body not found.",
        "표" to "Table",
        "이 개체는 지울 수 없습니다." to "This object can't be deleted.",
        "문서 형식이 올바르지 않습니다." to "The document format is invalid.",
        "문서가 손상되었습니다(섹터)." to "The document is damaged (sector).",
        "문서가 손상되었습니다(연결)." to "The document is damaged (chain).",
        "문서가 손상되었습니다(디렉터리)." to "The document is damaged (directory).",
        "너무 큰 문서입니다." to "The document is too large.",
        "문서가 손상되었습니다(작은 스트림)." to "The document is damaged (mini stream).",
        "안전하지 않은 파일 이름이 들어 있습니다." to "The document contains an unsafe file name.",
        "압축을 푼 크기가 너무 큽니다." to "The uncompressed size is too large.",
        "문서 꾸러미(zip)를 읽을 수 없습니다." to "Couldn't read the document package (zip).",
        "빈 문서입니다." to "The document is empty.",
        "PDF 구조가 너무 깊습니다." to "The PDF structure is nested too deeply.",
        "PDF 가 중간에 끝납니다." to "The PDF ends unexpectedly.",
        "PDF 스트림이 손상되었습니다." to "A PDF stream is damaged.",
        "PDF 안의 데이터가 너무 큽니다." to "Data inside the PDF is too large.",
        "빈 선은 저장할 수 없습니다." to "An empty stroke can't be saved.",
        "서명" to "Signature",
        "메모 그림 크기 오류" to "Note image size error",
        "PDF 파일이 아닙니다." to "This is not a PDF file.",
        "암호가 걸린 PDF는 편집할 수 없습니다." to "Password-protected PDFs can't be edited.",
        "PDF 구조를 읽을 수 없습니다." to "Couldn't read the PDF structure.",
        "PDF 카탈로그가 없습니다." to "The PDF catalog is missing.",
        // 포토샵 안내 문구
        "이 포토샵 파일은 '호환성 최대화' 없이 저장되어 미리 볼 이미지가 없습니다." to "This Photoshop file was saved without 'Maximize Compatibility', so there is no preview image.",
        "아직 지원하지 않는 문서 형식입니다." to "This document format isn't supported yet.",
        "파일을 다시 선택해 주세요." to "Please select the file again.",
        "인쇄할 수 없습니다." to "Can't print this document.",
        "결제를 마치지 못했습니다. 잠시 뒤 다시 시도해 주세요." to "The purchase couldn't be completed. Please try again later.",
        "구글 플레이에 연결하지 못했습니다. 인터넷 연결을 확인해 주세요." to "Couldn't connect to Google Play. Please check your internet connection.",
        "구독 정보를 확인하지 못했습니다." to "Couldn't verify your subscription.",
        "구독을 확인했습니다. 광고가 사라집니다." to "Subscription confirmed. Ads will be removed.",
        "이 구글 계정에는 구독 내역이 없습니다." to "No subscription found for this Google account.",
        "결제가 대기 중입니다. 결제가 끝나면 광고가 사라집니다." to "Payment is pending. Ads will be removed once it completes.",
        "구독해 주셔서 고맙습니다. 광고가 사라졌습니다." to "Thank you for subscribing! Ads have been removed.",
        "구글 플레이를 열 수 없습니다." to "Couldn't open Google Play.",
        "광고 제거됨" to "Ads removed",
        "광고 제거" to "Remove ads",
        "구독 중" to "Subscribed",
        " · 월간" to " · Monthly",
        " · 연간" to " · Yearly",
        "광고 제거 코드 · " to "Ad-free code · ",
        "만료 없음" to "No expiry",
        "구독하면 배너와 전면 광고가 모두 사라집니다." to "Subscribe to remove all banner and full-screen ads.",
        "광고 표시 중" to "Ads are shown",
        "구독 관리(구글 플레이)" to "Manage subscription (Google Play)",
        "이 기기에서 코드 해제" to "Remove code from this device",
        "월간" to "Monthly",
        "연간" to "Yearly",
        "10% 할인" to "Save 10%",
        "구독하고 광고 없애기" to "Subscribe to remove ads",
        "광고 없이 보기" to "Go ad-free",
        "배너와 전면 광고가 모두 사라집니다. 문서 보기 기능은 구독 여부와 상관없이 똑같습니다." to "All banner and full-screen ads are removed. Viewing features are the same with or without a subscription.",
        "1년마다 자동 갱신 · 월 3,492원꼴" to "Renews yearly · about 10% off monthly",
        "1년마다 자동 갱신" to "Renews every year",
        "매달 자동 갱신" to "Renews every month",
        "연간 구독 시작" to "Start yearly subscription",
        "월간 구독 시작" to "Start monthly subscription",
        "구글 플레이에서 구독 정보를 불러오지 못했습니다. 플레이 스토어에서 설치한 앱에서 인터넷에 연결된 상태로 다시 시도해 주세요." to "Couldn't load subscription info from Google Play. Please try again with an internet connection, using the app installed from the Play Store.",
        "구글 플레이 계정으로 결제됩니다. 해지하지 않으면 자동으로 갱신되며, 구글 플레이 › 결제 및 정기 결제에서 언제든 해지할 수 있습니다." to "Charged to your Google Play account. Renews automatically unless cancelled; cancel anytime in Google Play › Payments & subscriptions.",
        "구매 복원" to "Restore purchase",
        "닫기" to "Close",
        "뒤로" to "Back",
        "앱 정보" to "About",
        "개인정보처리방침" to "Privacy policy",
        "오픈소스 라이선스" to "Open-source licenses",
        "문서는 기기 안에서만 열리며 어디로도 보내지 않습니다. 인터넷은 광고 표시와 구글 플레이 구독 확인에만 씁니다.\n\n" to "Documents are opened only on this device and are never sent anywhere. The internet is used only for ads and Google Play subscription checks.\n\n",
        "지원 형식: PDF, HWP(5.x), HWPX, DOC, DOCX, XLS, XLSX, CSV, AI(PDF 호환), PSD, PSB. 모든 문서와 100% 같은 모양을 보장하지 않으며, 표시하지 못한 서식은 안내합니다.\n\n" to "Supported formats: PDF, HWP (5.x), HWPX, DOC, DOCX, XLS, XLSX, CSV, AI (PDF-compatible), PSD, PSB. Rendering may not match every document exactly; unsupported formatting is noted.\n\n",
        "본 제품은 한글과컴퓨터의 \u1112\u119e\u11ab글 문서 파일(.hwp) 공개 문서를 참고하여 개발하였습니다." to "This product was developed with reference to the published HWP document file format specification by Hancom Inc.",
        "광고 제거 코드 입력" to "Enter ad-free code",
        "광고 제거 코드" to "Ad-free code",
        "클립보드에서 붙여넣기" to "Paste from clipboard",
        "대소문자·하이픈은 구분하지 않습니다." to "Case and hyphens don't matter.",
        "인터넷 없이 이 기기 안에서 코드를 확인합니다. 전화번호나 개인정보를 묻지 않습니다." to "The code is checked on this device without the internet. No phone number or personal data is required.",
        "이 코드는 만료되었습니다." to "This code has expired.",
        "사용할 수 없는 코드입니다." to "This code can't be used.",
        "이 버전에서는 코드를 쓸 수 없습니다." to "Codes can't be used in this version.",
        "코드가 맞지 않습니다. 한 글자씩 다시 확인해 주세요." to "The code is incorrect. Please check each character.",
        "확인" to "OK",
        "취소" to "Cancel",
        "최근 문서" to "Recent",
        "보관함" to "Saved",
        "설정" to "Settings",
        "보관함에 사본을 만들었습니다. 원본과는 따로 관리됩니다." to "A copy was saved in the app. It is managed separately from the original.",
        "최근 기록 저장이 꺼져 있어 책갈피를 남기지 않습니다." to "History is turned off, so bookmarks aren't kept.",
        "문서를 선택하세요." to "Select a document.",
        "한글" to "HWP",
        "워드" to "Word",
        "엑셀" to "Excel",
        "디자인" to "Design",
        "문서" to "Documents",
        "파일 열기" to "Open file",
        "문서 이름 검색" to "Search by name",
        "전체" to "All",
        "기기에 있는 문서를 열어보세요." to "Open a document on your device.",
        "찾는 문서가 없습니다." to "No matching documents.",
        "클라우드 파일" to "Cloud file",
        "기록 메뉴" to "History menu",
        "최근 기록 삭제" to "Remove from history",
        "보관 사본은 원본과 별개이며, 원본 변경 내용은 자동으로 반영되지 않습니다. 앱을 삭제하면 보관 사본도 사라질 수 있습니다." to "Saved copies are separate from the originals and aren't updated automatically. Uninstalling the app may delete them.",
        "사용량: " to "Storage used: ",
        "보관한 문서가 없습니다.\n문서를 연 뒤 더보기 → 앱에 보관을 누르세요." to "No saved documents.\nOpen a document, then tap More → Save in app.",
        "보관 사본 삭제" to "Delete saved copy",
        "앱 안의 사본만 삭제합니다. 기기의 원본 파일은 그대로 남습니다." to "Only the in-app copy is deleted. The original file stays on your device.",
        "삭제" to "Delete",
        "최근 기록 저장" to "Keep history",
        "끄면 새 기록·읽던 위치·책갈피를 남기지 않습니다." to "When off, new history, reading positions and bookmarks aren't kept.",
        "최근 기록 전체 삭제" to "Clear all history",
        "원본 파일에는 영향이 없습니다." to "Original files aren't affected.",
        "캐시 삭제" to "Clear cache",
        "임시파일·미리보기 " to "Temp files & previews ",
        "보관함 사용량" to "Saved copies storage",
        "글자 크기" to "Text size",
        "광고 개인정보 선택" to "Ad privacy choices",
        "맞춤 광고 동의를 바꿉니다." to "Change your personalized ads consent.",
        "최근 문서 목록과 책갈피를 지웁니다. 원본 파일과 보관 사본은 그대로 남습니다." to "Clears the recent list and bookmarks. Original files and saved copies remain.",
        "광고 제거 코드가 적용되었습니다." to "Ad-free code applied.",
        "피벗 테이블" to "Pivot table",
        "외부 참조(업데이트하지 않음)" to "External references (not updated)",
        "매크로(실행하지 않음)" to "Macros (not run)",
        "조건부 서식" to "Conditional formatting",
        "그림·차트(시트 위 개체)" to "Images/charts (sheet objects)",
        "자동" to "Auto",
        "쉼표" to "Comma",
        "탭" to "Tab",
        "세미콜론" to "Semicolon",
        "차트 시트" to "Chart sheet",
        "매크로 시트" to "Macro sheet",
        "차트·그림 개체" to "Chart/image objects",
        "저장된 계산 결과 없음" to "No saved result",
        "문서 암호를 입력해 주세요." to "Please enter the document password.",
        "이 문서의 암호화 방식은 아직 지원하지 않습니다." to "This document's encryption method isn't supported yet.",
        "문서를 읽을 수 없습니다. 파일이 손상되었을 수 있습니다." to "Couldn't read the document. The file may be damaged.",
        "내용이 없는 빈 파일(0바이트)입니다. 한글 등에서 내용을 넣고 저장한 뒤 열어 주세요." to "This file is empty (0 bytes). Add content and save it in its original app, then open it again.",
        "이 기기에서 열기 어려운 문서입니다." to "This document is difficult to open on this device.",
        "이 파일에는 미리 볼 수 있는 이미지가 없습니다." to "This file has no preview image.",
        "일부 서식이 다르게 표시될 수 있습니다." to "Some formatting may look different.",
        "이 문서에는 검색할 수 있는 텍스트가 없습니다." to "This document has no searchable text.",
        "수식은 다시 계산하지 않고 문서에 저장된 결과를 표시합니다." to "Formulas aren't recalculated; saved results are shown.",
        "각주·미주는 해당 구역 끝에 모아 표시합니다." to "Footnotes and endnotes are shown at the end of each section.",
        "차트·수식·도형 등 일부 개체는 자리 표시로 대체되었습니다." to "Some objects such as charts, equations and shapes are shown as placeholders.",
        "배포용 문서입니다. 열람만 가능합니다." to "Distribution document — view only.",
        "이 파일에는 합친 이미지가 없어 작은 미리보기만 표시합니다." to "This file has no composite image, so only a small preview is shown.",
        "CMYK·Lab 색은 단순 변환으로 표시해 원본과 다르게 보일 수 있습니다." to "CMYK/Lab colors use a simple conversion and may look different.",
        "레이어를 직접 합성하지 않고 파일에 저장된 합친 이미지를 표시합니다." to "The composite image stored in the file is shown; layers aren't re-composited.",
        // 포토샵(.psd/.psb) 정보 라벨
        "형식" to "Format",
        "PSB(대용량 포토샵)" to "PSB (large Photoshop)",
        "캔버스" to "Canvas",
        "색 모드" to "Color mode",
        "비트 깊이" to "Bit depth",
        "채널" to "Channels",
        "압축" to "Compression",
        "없음" to "None",
        "ZIP(예측)" to "ZIP (prediction)",
        "알 수 없음" to "Unknown",
        "레이어" to "Layers",
        "해상도" to "Resolution",
        "비트맵" to "Bitmap",
        "회색조" to "Grayscale",
        "인덱스" to "Indexed",
        "다채널" to "Multichannel",
        "이중톤" to "Duotone",
        // PDF 메모 모드
        "이동" to "Move",
        "형광펜" to "Highlighter",
        "펜" to "Pen",
        "메모" to "Note",
        "지우개" to "Eraser",
        "가늘게" to "Thin",
        "보통" to "Normal",
        "굵게" to "Thick",
        "서명 그리기" to "Draw signature",
        "서명 다시 그리기" to "Redraw signature",
        "쪽을 누르면 메모를 넣습니다." to "Tap the page to add a note.",
        "지울 표시를 누르세요. (이번에 추가한 표시만)" to "Tap a mark to erase it (only marks added this session).",
        "문서를 움직이거나 확대합니다." to "Move or zoom the document.",
        "되돌리기" to "Undo",
        "편집 끝내기" to "Finish editing",
        "색" to "Color",
        "문서에 보일 메모를 적으세요" to "Write a note to show on the document",
        "넣기" to "Insert",
        "여기에 서명하세요" to "Sign here",
        "서명은 이 기기에만 잠시 보관되며, 저장한 문서 안에 선으로 들어갑니다." to "Your signature is kept only temporarily on this device and is saved into the document as strokes.",
        "사용" to "Use",
        "지우기" to "Clear",
        "원본에 덮어쓸까요?" to "Overwrite the original?",
        "원본 파일에 표시가 추가됩니다. 원래 내용은 지워지지 않으며, 다른 PDF 앱에서 표시를 지울 수 있습니다." to "Marks will be added to the original file. Existing content isn't removed, and marks can be removed in other PDF apps.",
        "덮어쓰기" to "Overwrite",
        "저장" to "Save",
        "표시를 PDF 표준 주석으로 저장합니다. 다른 PDF 앱에서도 보입니다." to "Marks are saved as standard PDF annotations and are visible in other PDF apps.",
        "이 파일은 원본에 쓸 권한이 없어 사본으로만 저장할 수 있습니다." to "No permission to write the original file; it can only be saved as a copy.",
        "사본으로 저장" to "Save as copy",
        "원본에 덮어쓰기" to "Overwrite original",
        // 엑셀 칸 고치기
        "칸을 고르세요" to "Select a cell",
        "고치기" to "Edit",
        "숫자처럼 보이면 숫자로, 아니면 글자로 넣습니다. 앞자리 0·= 로 시작하는 값은 글자 그대로 둡니다." to "Values that look like numbers are stored as numbers, others as text. Values starting with 0 or = are kept as text.",
        "이 칸은 수식입니다. 고치면 수식 대신 적은 값이 들어갑니다." to "This cell has a formula. Editing it replaces the formula with your value.",
        // 문서 글자 고치기
        "글자 고치기 — 문단을 눌러 고치세요. 서식은 그대로 남습니다." to "Edit text — tap a paragraph to edit. Formatting is kept.",
        "문단 찾기" to "Find paragraph",
        " · 고침" to " · edited",
        "원본 파일이 고친 내용으로 바뀝니다. 되돌리려면 원본 사본이 필요합니다." to "The original file will be replaced with your edits. Keep a copy if you may want to revert.",
        "(빈 셀)" to "(empty cell)",
        " · 재계산하지 않음, 저장된 결과가 최신 값이라고 보장하지 않습니다" to " · not recalculated; the saved result may be out of date",
        "화면 맞춤" to "Fit to screen",
        "90도 회전" to "Rotate 90°",
        "흰 배경" to "White background",
        "회색 배경(투명 영역 확인)" to "Gray background (show transparency)",
        "저장했습니다." to "Saved.",
        "_편집." to "_edited.",
        "뒤로가기" to "Back",
        "문서에서 찾기" to "Find in document",
        "찾기 닫기" to "Close search",
        "찾기" to "Find",
        "더보기" to "More",
        "앱에 보관" to "Save in app",
        "편집 (형광펜·펜·메모·서명)" to "Edit (highlight, pen, note, signature)",
        "PDF로 저장" to "Save as PDF",
        "칸 고치기" to "Edit cells",
        "글자 고치기" to "Edit text",
        "열 수 없습니다." to "Can't open.",
        "공유" to "Share",
        "문서 정보" to "Document info",
        "원본 페이지 보기" to "Show original pages",
        "텍스트 보기" to "Text view",
        "인코딩·구분자" to "Encoding & delimiter",
        "인쇄" to "Print",
        "서명을 넣을 자리를 누르세요." to "Tap where to place the signature.",
        // 편집 종료 — 저장 안 한 채 닫기 확인
        "편집을 끝낼까요?" to "Finish editing?",
        "저장하지 않은 고친 내용이 사라집니다." to "Unsaved changes will be lost.",
        "버리고 끝내기" to "Discard and finish",
        "계속 편집" to "Keep editing",
        "돌아가기" to "Go back",
        // 열기 암호
        "암호가 맞지 않습니다." to "Incorrect password.",
        "암호는 이번 열람에만 쓰고 저장하지 않습니다." to "The password is used only for this viewing and isn't stored.",
        "열기" to "Open",
        "안내 닫기" to "Dismiss",
        "이 기기(Android 버전)에서는 PDF 텍스트 검색을 지원하지 않습니다." to "PDF text search isn't supported on this Android version.",
        "이 문서는 검색할 수 없습니다." to "This document can't be searched.",
        "찾는 중…" to "Searching…",
        "찾는 내용이 없습니다." to "No results.",
        "이전 결과" to "Previous result",
        "다음 결과" to "Next result",
        // 텍스트 보기
        "텍스트 보기 — 원본 서식·배치가 아닌 글자만 표시합니다." to "Text view — shows text only, without the original layout.",
        // PDF 보기
        "화면 너비 맞춤" to "Fit width",
        "썸네일" to "Thumbnails",
        "책갈피 해제" to "Remove bookmark",
        "책갈피 추가" to "Add bookmark",
        "책갈피 목록" to "Bookmarks",
        "책갈피" to "Bookmarks",
        "책갈피가 없습니다." to "No bookmarks.",
        "책갈피 삭제" to "Delete bookmark",
        "쪽 이동" to "Go to page",
        // XLS/XLSX 시트 표
        "표시하지 않는 요소: " to "Not displayed: ",
        "빈 시트입니다." to "This sheet is empty.",
        " (숨김)" to " (hidden)",
        // CSV
        "CSV 표시 설정" to "CSV display settings",
        "인코딩" to "Encoding",
        "구분자" to "Delimiter",
        "첫 행을 제목으로 사용" to "Use first row as header",
        "적용" to "Apply",
        "크기: " to "Size: ",
        " (확장자 또는 MIME 과 실제 형식이 다름)" to " (actual format differs from extension or MIME type)",
        // 일러스트(.ai) 안내
        "일러스트 파일 안의 PDF 호환 데이터를 표시합니다. 아트보드는 쪽으로 보입니다. PDF 호환 없이 저장된 파일은 Illustrator 가 넣어 둔 안내 쪽이 보일 수 있습니다." to "Shows the PDF-compatible data inside the Illustrator file. Artboards appear as pages. Files saved without PDF compatibility may show Illustrator's notice page.",
        // 진단 정보
        "PDF 기능: " to "PDF features: ",
        "검색·텍스트 복사 가능" to "Search and text copy available",
        "이 기기에서는 보기만 가능(검색·복사 미지원)" to "View only on this device (no search or copy)",
        "레이어(위→아래, 보기만): " to "Layers (top→bottom, view only): ",
        "문서는 기기 안에서만 처리되며 외부로 전송되지 않습니다." to "Documents are processed only on this device and never sent out.",
        "문서를 여는 중" to "Opening document",
        "쪽을 배치하는 중" to "Laying out pages",
        // 저장
        "저장할 곳을 열 수 없습니다." to "Couldn't open the save location.",
        "문서가 너무 커서 PDF로 만들지 못했습니다." to "The document is too large to convert to PDF.",
        "PDF로 만들지 못했습니다." to "Couldn't create the PDF.",
        "원본에 저장했습니다." to "Saved to the original.",
        "사본을 저장했습니다." to "Copy saved.",
        "파일이 너무 커서 저장하지 못했습니다." to "The file is too large to save.",
        "저장하지 못했습니다. 원본은 바뀌지 않았습니다." to "Couldn't save. The original is unchanged.",
        "CSV 정보를 찾을 수 없습니다." to "CSV information not found.",
        "이 형식은 칸 고치기를 지원하지 않습니다." to "Cell editing isn't supported for this format.",
        "이 문서는 글자 고치기를 열 수 없습니다." to "Text editing can't be opened for this document.",
        // 개체 자리 표시
        "그림을 표시할 수 없음" to "Can't display image",
        "[글상자]" to "[Text box]",
        "도형" to "Shape",
        "그림/도형" to "Image/shape",
        "그림(EMF/WMF)" to "Image (EMF/WMF)",
        "(공유 수식)" to "(shared formula)",
        "(수식)" to "(formula)",
        "수식: " to "Equation: ",
        "차트" to "Chart",
        "개체" to "Object",
        "그림" to "Image",
        "문서는 기기 안에서만 열리며 어디로도 보내지 않습니다. 인터넷은 광고 표시와 구글 플레이 구독 확인에만 씁니다." to "Documents are opened only on this device and are never sent anywhere. The internet is used only for ads and Google Play subscription checks.",
        "지원 형식: PDF, HWP(5.x), HWPX, DOC, DOCX, XLS, XLSX, CSV, AI(PDF 호환), PSD, PSB. 모든 문서와 100% 같은 모양을 보장하지 않으며, 표시하지 못한 서식은 안내합니다." to "Supported formats: PDF, HWP (5.x), HWPX, DOC, DOCX, XLS, XLSX, CSV, AI (PDF-compatible), PSD, PSB. Rendering may not match every document exactly; unsupported formatting is noted.",
    )

    // A compiled pattern paired with its English text; the English {} slots are filled in order
    // from the pattern's capture groups.
    private class Template(val re: Regex, val en: String)

    // 가변 부분이 있는 문구. 한국어 쪽 {} 자리는 캡처 그룹이 되고,
    // EN 값의 {}에는 캡처 그룹을 순서대로 번역해 채운다.
    private val templates: List<Template> = run {
        // Builds the pattern by splitting the Korean text at each {}, quoting each literal piece
        // with Regex.escape, and joining the pieces with a lazy (.+?) group, anchored at both
        // ends. For "{}쪽" the pieces are "" and "쪽", so the pattern is ^, an empty quote, (.+?),
        // the quoted 쪽 and $; "12쪽" then matches with group 1 = "12".
        fun T(ko: String, en: String) =
            Template(Regex("^" + ko.split("{}").joinToString("(.+?)") { Regex.escape(it) } + "$"), en)
        // Order matters because translate takes the first match and a lazy group can swallow text
        // that a more specific entry expects. "쪽 수: {}" would also match the longer "쪽 수: 5 (이 앱의
        // 배치 기준, ...)" sentence, with everything after "쪽 수: " as its group, so the longer
        // template sits above it. Likewise "{}개 쪽에서 찾음 · {}쪽" comes before "{}쪽", and "{} · {}번째
        // 문단" comes before "{}번째 문단". A template with a looser pattern belongs below the stricter
        // ones it overlaps.
        listOf(
            T("이 개체({})는 문서 구조와 묶여 있어 지울 수 없습니다. 표·그림·도형·수식만 지울 수 있어요.",
              "This object ({}) is tied to the document structure and can't be deleted. Only tables, images, shapes and equations can be deleted."),
            T("{} 칸은 여러 줄·여러 열에 걸친 공유 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.",
              "Cell {} is the anchor of a shared formula spanning several rows/columns and can't be edited in this format."),
            T("고친 문단만 바꾸어 원래 형식({}) 그대로 저장합니다. 다른 문단과 서식은 바뀌지 않습니다.",
              "Only edited paragraphs change; the file is saved in its original format ({}). Other paragraphs and formatting stay unchanged."),
            T("고친 칸을 원래 형식({}) 그대로 저장합니다. 나머지 내용과 서식은 바뀌지 않습니다.",
              "Edited cells are saved in the original format ({}). Other content and formatting stay unchanged."),
            T("쪽 수: {} (이 앱의 배치 기준, 원 작성 프로그램과 다를 수 있음)",
              "Pages: {} (as laid out by this app; may differ from the original program)"),
            T("{} 칸은 배열 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.",
              "Cell {} is the anchor of an array formula and can't be edited in this format."),
            T("이 파일의 인코딩({})으로 쓸 수 없는 글자가 있습니다.",
              "Some characters can't be written in this file's encoding ({}).",),
            T("문서 안의 '{}' 를 찾을 수 없습니다.", "'{}' was not found in the document."),
            T("{}번째 시트를 찾을 수 없습니다.", "Sheet {} could not be found."),
            T("PDF로 저장했습니다. ({}쪽)", "Saved as PDF ({} pages)."),
            T("{}행 자리를 찾지 못했습니다.", "Row {} could not be located."),
            T("지원하지 않는 압축 방식({})", "Unsupported compression ({})"),
            T("{}쪽을 찾을 수 없습니다.", "Page {} could not be found."),
            T("{}개 쪽에서 찾음 · {}쪽", "Found on {} pages · p. {}"),
            T("알 수 없음({})", "Unknown ({})"),
            T("{} · {}번째 문단", "{} · paragraph {}"),
            T("시트 {}, {}행 {}열", "Sheet {}, {} rows {} columns"),
            T("이미지 {}×{} 픽셀", "Image {}×{} pixels"),
            T("저장된 값: {}", "Saved value: {}"),
            T("시트 {} · ", "Sheet {} · "),
            T("{} 칸 고치기", "Edit cell {}"),
            T("{}개 셀 · {}", "{} cells · {}"),
            T("시트 수: {}", "Sheets: {}"),
            T("{}쪽 미리보기", "Page {} preview"),
            T("저장 ({})", "Save ({})"),
            T("쪽 수: {}", "Pages: {}"),
            T("이름: {}", "Name: {}"),
            T("형식: {}", "Format: {}"),
            T(" 외 {}개", " and {} more"),
            T("버전 {}", "Version {}"),
            T("{} 비트", "{}-bit"),
            T("{}까지", "until {}"),
            T("{}쪽", "p. {}"),
            T("{}개", "{}"),
            T("{}번째 문단", "paragraph {}"),
        )
    }

    // ── vi/ja/zh/id → 언어별 사전, 나머지(en 등) → translate(영문 사전) ──────────
    //   부분 분해(·/\n)는 깊이 3까지 재귀한다.

    // 핵심 진입점: 한국어 원문을 현재 언어 문구로. ko는 그대로, vi/ja/zh/id → local, 이외 → translate(en).
    fun t(s: String): String = when {
        // Empty input returns at once, before any table lookup or split.
        s.isEmpty() -> s
        // Korean UI shows the source text unchanged, since every key is already the Korean
        // wording.
        lang == "ko" -> s
        // The four languages with their own tables go through local, which falls back to English,
        // not Korean, for pieces its tables lack. Any other code, including "en" and unsupported
        // forceLang values, goes straight to translate.
        lang in setOf("vi", "ja", "zh", "id") -> local(s, lang, 0)
        else -> translate(s, 0)
    }

    // local: 언어별 사전(lookup) → (깊이 3까지) 분해(\n/·) 재귀 → 못 찾으면 translate(en) 폴백.
    private fun local(s: String, lang: String, depth: Int): String {
        // The whole string is tried first, so a full-sentence entry beats assembling the sentence
        // from pieces.
        lookup(s, lang)?.let { return it }
        // Past depth 3 the string is no longer split. It is handed to the English path, which
        // starts its own depth count again at 0.
        if (depth > 3) return translate(s, 0)
        // Line breaks are split before " · ", so "A · B\nC" is handled as "A · B" and "C". Each
        // piece is translated on its own and rejoined with the same separator. A piece that still
        // misses falls through to translate, so one line can end up in English while its neighbour
        // is in the local language.
        if (s.contains('\n')) return s.split('\n').joinToString("\n") { local(it, lang, depth + 1) }
        // Only " · " with a space on each side is a separator; a bare "·" inside a word such as
        // "표·글상자" stays intact.
        if (s.contains(" · ")) return s.split(" · ").joinToString(" · ") { local(it, lang, depth + 1) }
        // With no local entry and nothing to split, the result is the English translation, or the
        // Korean source if English has none either.
        return translate(s, 0)
    }

    // 언어별 사전 → 보조 사전 → PDF 암호 문구 → reengage → 코인 사전 → 코인 템플릿 → 언어 템플릿 순.
    // 템플릿의 정수 슬롯은 캡처 그룹 번호이며, 그 원문 조각은 재귀적으로 lookup 번역한다.
    private fun lookup(s: String, lang: String): String? {
        // Sources are checked in a fixed order and the first non-null hit returns. The main
        // language table comes first, so its entry wins over the same key in any later table. Any
        // lang other than id/ja/zh reads the Vietnamese tables.
        when (lang) {
            "id" -> I18nLang.id[s]
            "ja" -> I18nLang.ja[s]
            "zh" -> I18nLang.zh[s]
            else -> I18nLang.vi[s]
        }?.let { return it }
        // Second comes the extra table for the same language.
        when (lang) {
            "id" -> I18nLang.extraId; "ja" -> I18nLang.extraJa; "zh" -> I18nLang.extraZh; else -> I18nLang.extraVi
        }[s]?.let { return it }
        // Next come the PDF password screen strings for this language.
        I18nPdfPw.of(lang)[s]?.let { return it }
        // Then the re-engagement popup strings; every exact-map source is checked before any
        // template, so a whole-string entry always beats a template that would also match.
        I18nReengage.of(lang)[s]?.let { return it }
        // Coin table exact matches are the last whole-string source.
        when (lang) {
            "id" -> I18nCoin.id; "ja" -> I18nCoin.ja
            "zh" -> I18nCoin.zh; else -> I18nCoin.vi
        }[s]?.let { return it }
        // Each template entry destructures into a regex and an output list, and matchEntire
        // requires the whole string to match. The return inside the inline forEach leaves lookup
        // itself with the built string, so the first matching coin template ends the search.
        when (lang) {
            "id" -> I18nCoin.idTpl; "ja" -> I18nCoin.jaTpl
            "zh" -> I18nCoin.zhTpl; else -> I18nCoin.viTpl
        }.forEach { (re, out) -> // 코인 템플릿 — 문자열은 그대로, 정수 슬롯은 캡처 조각을 번역해 붙인다
            re.matchEntire(s)?.let { m ->
                return buildString {
                    // Output items are either literal Strings, appended as they are, or Int slot
                    // numbers. Slot o reads capture group o + 1 because group 0 is the whole
                    // match, so slot 0 is the first group in the pattern. The captured piece is
                    // looked up again in the same language. On a miss the raw captured text is
                    // inserted, not an English version. A slot beyond the group count appends an
                    // empty string.
                    for (o in out) when (o) {
                        is Int -> append(m.groupValues.getOrNull(o + 1).orEmpty().let { lookup(it, lang) ?: it })
                        else -> append(o as String)
                    }
                }
            }
        }
        // Language templates come last, after all coin tables; return@forEach on a miss moves on
        // to the next template.
        when (lang) {
            "id" -> I18nLang.idTpl; "ja" -> I18nLang.jaTpl
            "zh" -> I18nLang.zhTpl; else -> I18nLang.viTpl
        }.forEach { (re, out) ->
            val m = re.matchEntire(s) ?: return@forEach
            // Built the same way as the coin templates: the first full match returns at once and
            // stops the search.
            return buildString {
                // Literal strings are copied; an Int slot o is filled from group o + 1 by a
                // recursive lookup and left as captured when that lookup misses.
                for (o in out) when (o) {
                    is Int -> append(m.groupValues.getOrNull(o + 1).orEmpty().let { lookup(it, lang) ?: it })
                    else -> append(o as String)
                }
            }
        }
        // null tells local to try splitting or the English path, and tells pick to use its English
        // argument.
        return null
    }

    // UI 문구: ko는 그대로, vi/ja/zh/id는 사전(없으면 en), 그 밖의 언어는 en.
    fun pick(ko: String, en: String): String {
        // pick takes the English text from the caller rather than the exact map, so a UI label
        // needs no exact entry for English.
        if (lang == "ko") return ko
        // For the four table languages the Korean text is the lookup key. A miss yields the
        // caller's English, not Korean, and no splitting is tried.
        if (lang in setOf("vi", "ja", "zh", "id")) return lookup(ko, lang) ?: en
        // Any other language, including an unsupported forceLang code, gets the English argument
        // directly.
        return en
    }

    // 영문 번역: 완전 일치 → 정규식 템플릿(캡처 그룹을 재귀 번역해 치환) → 분해(\n/·) 재귀 → 없으면 한국어 원문 유지
    private fun translate(s: String, depth: Int): String {
        // exact is consulted before the other English tables. The PDF password note also appears
        // in I18nPdfPw, and for that key the exact entry is the one shown.
        exact[s]?.let { return it }
        // Next is the extra English table, checked for a whole-string hit only.
        I18nLang.enExtra[s]?.let { return it }
        // Then the PDF password screen strings in English.
        I18nPdfPw.en[s]?.let { return it }
        // Then the re-engagement popup strings in English; these four maps are the only
        // whole-string sources on this path.
        I18nReengage.en[s]?.let { return it }
        // Templates are tried in list order and the first full match returns; if none match,
        // control moves on to splitting.
        for (tp in templates) {
            // None of the templates contain a line break, and the lazy groups cannot match one.
            // Text that contains a line break therefore never matches here and is split below
            // instead.
            val m = tp.re.matchEntire(s) ?: continue
            // i counts the {} slots in the English text as they are replaced, so the nth {}
            // receives capture group n.
            var i = 0
            // Example: "시트 2, 10행 3열" matches "시트 {}, {}행 {}열" with groups "2", "10" and "3". Each
            // group is translated at depth + 1 and, when no table holds the bare number, stays as
            // it is, giving "Sheet 2, 10 rows 3 columns".
            return tp.en.replace(Regex("\\{\\}")) {
                // i is incremented before it is read, so the first {} uses group 1 rather than the
                // whole match; a {} beyond the group count reads an empty capture.
                i++
                val group = m.groupValues.getOrNull(i).orEmpty()
                Regex.escapeReplacement(translate(group, depth + 1))
            }
        }
        // The depth limit applies only to splitting. The tables and templates above are still
        // tried at any depth, and a piece beyond depth 3 comes back as it is.
        if (depth > 3) return s
        // Line breaks are split before " · ". Each piece is translated at depth + 1, and the
        // separators are put back unchanged.
        if (s.contains('\n')) {
            // Example: when no table holds the full text "워드 · 본문\n표", it splits into "워드 · 본문"
            // and "표". The first piece splits again on " · " into "Word" and "Body", and the
            // second becomes "Table", giving "Word · Body\nTable".
            return s.split('\n').joinToString("\n") { translate(it, depth + 1) }
        }
        // Only " · " with a space on each side splits, so "표·글상자" stays one piece and is found
        // whole in exact.
        if (s.contains(" · ")) {
            // Pieces keep their order, and empty pieces from a leading or trailing separator are
            // passed through translate like any other.
            return s.split(" · ").joinToString(" · ") { translate(it, depth + 1) }
        }
        // With nothing matched and nothing to split, the Korean source is returned, so an
        // untranslated string still shows in Korean.
        return s
    }
}
