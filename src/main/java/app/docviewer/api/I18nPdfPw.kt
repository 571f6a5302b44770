/*
 * Holds the PDF password screen strings for en, ja, vi, zh and id, each as a map keyed by the
 * Korean text; I18n reads them through of() and en.
 */
package app.docviewer.api

/** PDF 비밀번호 화면 문구의 로케일별 번역. 키는 한국어 원문, 그 밖의 언어는 en. */
internal object I18nPdfPw {
    /**
     * These are the Korean keys. Each translation list below is zipped against this order, and zip
     * stops at the shorter list, so a new key needs an entry at the same position in every list.
     */
    private val keys = listOf(
        "암호가 걸린 PDF예요",
        "보낸 사람에게 받은 비밀번호를 입력하세요",
        "비밀번호가 맞지 않아요",
        "비밀번호",
        "비밀번호 보기",
        "비밀번호 숨기기",
        "다른 앱으로 열기",
        "암호는 이번 열람에만 쓰고 저장하지 않습니다."
    )
    val en = keys.zip(listOf(
        "This PDF is password-protected",
        "Enter the password you received from the sender",
        "Incorrect password",
        "Password",
        "Show password",
        "Hide password",
        "Open with another app",
        "The password is used only for this viewing and isn't stored."
    )).toMap()
    val ja = keys.zip(listOf(
        "パスワード付きのPDFです",
        "送信者から受け取ったパスワードを入力してください",
        "パスワードが正しくありません",
        "パスワード",
        "パスワードを表示",
        "パスワードを隠す",
        "ほかのアプリで開く",
        "パスワードは今回の閲覧にだけ使い、保存しません。"
    )).toMap()
    val vi = keys.zip(listOf(
        "PDF này có mật khẩu",
        "Nhập mật khẩu bạn nhận được từ người gửi",
        "Mật khẩu không đúng",
        "Mật khẩu",
        "Hiện mật khẩu",
        "Ẩn mật khẩu",
        "Mở bằng ứng dụng khác",
        "Mật khẩu chỉ dùng cho lần xem này và không được lưu."
    )).toMap()
    val zh = keys.zip(listOf(
        "此 PDF 受密碼保護",
        "請輸入寄件者提供的密碼",
        "密碼不正確",
        "密碼",
        "顯示密碼",
        "隱藏密碼",
        "用其他應用程式開啟",
        "密碼只用於這次檢視，不會儲存。"
    )).toMap()
    val id = keys.zip(listOf(
        "PDF ini dilindungi kata sandi",
        "Masukkan kata sandi yang Anda terima dari pengirim",
        "Kata sandi salah",
        "Kata sandi",
        "Tampilkan kata sandi",
        "Sembunyikan kata sandi",
        "Buka dengan aplikasi lain",
        "Kata sandi hanya dipakai untuk membuka kali ini dan tidak disimpan."
    )).toMap()
    /**
     * Any code other than ja, vi, zh or id gets the English map.
     */
    fun of(lang: String): Map<String, String> = when (lang) {
        "ja" -> ja; "vi" -> vi; "zh" -> zh; "id" -> id; else -> en
    }
}
