package app.docviewer.api

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Lookup table from Korean UI strings with variable parts to Indonesian templates. The regexes are
 * compiled once, on first access, by the default synchronized lazy delegate, so threads that touch
 * it together share one list.
 */
object I18nLang {
    // Korean message patterns paired with their Indonesian templates; integer entries
    // stand for the captured groups of the pattern.
    private val idTpl: List<Pair<Regex, List<Any>>> by lazy {
        listOf(
        Regex("^" + Regex.escape("이 개체(") + "(.+?)" + Regex.escape(")는 문서 구조와 묶여 있어 지울 수 없습니다. 표·그림·도형·수식만 지울 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Objek ini (", 0, ") terhubung dengan struktur dokumen dan tidak dapat dihapus. Hanya tabel, gambar, bentuk, dan persamaan yang dapat dihapus."),
        Regex("^" + ("(.+?)") + Regex.escape(" 칸은 여러 줄·여러 열에 걸친 공유 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Sel ", 0, " adalah sel acuan rumus bersama yang mencakup beberapa baris/kolom dan tidak dapat diedit pada format ini."),
        Regex("^" + Regex.escape("고친 문단만 바꾸어 원래 형식(") + "(.+?)" + Regex.escape(") 그대로 저장합니다. 다른 문단과 서식은 바뀌지 않습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Hanya paragraf yang diedit yang berubah; file disimpan dalam format aslinya (", 0, "). Paragraf dan format lainnya tidak berubah."),
        Regex("^" + Regex.escape("고친 칸을 원래 형식(") + "(.+?)" + Regex.escape(") 그대로 저장합니다. 나머지 내용과 서식은 바뀌지 않습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Sel yang diedit disimpan dalam format aslinya (", 0, "). Isi dan format lainnya tidak berubah."),
        Regex("^" + Regex.escape("쪽 수: ") + "(.+?)" + Regex.escape(" (이 앱의 배치 기준, 원 작성 프로그램과 다를 수 있음)") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Halaman: ", 0, " (menurut tata letak aplikasi ini; mungkin berbeda dari program aslinya)"),
        Regex("^" + ("(.+?)") + Regex.escape(" 칸은 배열 수식의 기준 칸이라 이 형식에서는 고칠 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Sel ", 0, " adalah sel acuan rumus array dan tidak dapat diedit pada format ini."),
        Regex("^" + Regex.escape("이 파일의 인코딩(") + "(.+?)" + Regex.escape(")으로 쓸 수 없는 글자가 있습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Beberapa karakter tidak dapat ditulis dengan encoding file ini (", 0, ")."),
        Regex("^" + Regex.escape("문서 안의 '") + "(.+?)" + Regex.escape("' 를 찾을 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("'", 0, "' tidak ditemukan di dokumen."),
        Regex("^" + ("(.+?)") + Regex.escape("번째 시트를 찾을 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Sheet ke-", 0, " tidak ditemukan."),
        Regex("^" + Regex.escape("PDF로 저장했습니다. (") + "(.+?)" + Regex.escape("쪽)") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Disimpan sebagai PDF (", 0, " halaman)."),
        Regex("^" + ("(.+?)") + Regex.escape("행 자리를 찾지 못했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Posisi baris ke-", 0, " tidak ditemukan."),
        Regex("^" + Regex.escape("지원하지 않는 압축 방식(") + "(.+?)" + Regex.escape(")") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Kompresi tidak didukung (", 0, ")"),
        Regex("^" + ("(.+?)") + Regex.escape("쪽을 찾을 수 없습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Halaman ", 0, " tidak ditemukan."),
        Regex("^" + ("(.+?)") + Regex.escape("개 쪽에서 찾음 · ") + "(.+?)" + Regex.escape("쪽") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Ditemukan di ", 0, " halaman · hlm. ", 1),
        Regex("^" + Regex.escape("알 수 없음(") + "(.+?)" + Regex.escape(")") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Tidak diketahui (", 0, ")"),
        Regex("^" + ("(.+?)") + Regex.escape(" · ") + "(.+?)" + Regex.escape("번째 문단") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " · paragraf ", 1),
        Regex("^" + Regex.escape("시트 ") + "(.+?)" + Regex.escape(", ") + "(.+?)" + Regex.escape("행 ") + "(.+?)" + Regex.escape("열") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Sheet ", 0, ", ", 1, " baris ", 2, " kolom"),
        Regex("^" + Regex.escape("이미지 ") + "(.+?)" + Regex.escape("×") + "(.+?)" + Regex.escape(" 픽셀") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Gambar ", 0, "×", 1, " piksel"),
        Regex("^" + Regex.escape("저장된 값: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Nilai tersimpan: ", 0),
        Regex("^" + Regex.escape("시트 ") + "(.+?)" + Regex.escape(" · ") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Sheet ", 0, " · "),
        Regex("^" + ("(.+?)") + Regex.escape(" 칸 고치기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Edit sel ", 0),
        Regex("^" + ("(.+?)") + Regex.escape("개 셀 · ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " sel · ", 1),
        Regex("^" + Regex.escape("시트 수: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Jumlah sheet: ", 0),
        Regex("^" + ("(.+?)") + Regex.escape("쪽 미리보기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Pratinjau halaman ", 0),
        Regex("^" + Regex.escape("저장 (") + "(.+?)" + Regex.escape(")") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Simpan (", 0, ")"),
        Regex("^" + Regex.escape("쪽 수: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Halaman: ", 0),
        Regex("^" + Regex.escape("이름: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Nama: ", 0),
        Regex("^" + Regex.escape("형식: ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Format: ", 0),
        Regex("^" + Regex.escape(" 외 ") + "(.+?)" + Regex.escape("개") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(" dan ", 0, " lainnya"),
        Regex("^" + Regex.escape("버전 ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Versi ", 0),
        Regex("^" + ("(.+?)") + Regex.escape(" 비트") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " bit"),
        Regex("^" + ("(.+?)") + Regex.escape("까지") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("sampai ", 0),
        Regex("^" + ("(.+?)") + Regex.escape("쪽") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("hlm. ", 0),
        Regex("^" + ("(.+?)") + Regex.escape("개") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0),
        Regex("^" + ("(.+?)") + Regex.escape("번째 문단") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("paragraf ", 0),
        Regex("^" + ("(.+?)") + Regex.escape("/") + "(.+?)" + Regex.escape("쪽") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Halaman ", 0, "/", 1),
        Regex("^" + ("(.+?)") + Regex.escape("쪽을 사진 앱의 MoaOffice 앨범에 저장합니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Menyimpan ", 0, " halaman ke album MoaOffice di aplikasi Foto."),
        Regex("^" + Regex.escape("사진 ") + "(.+?)" + Regex.escape("장을 저장했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " foto disimpan."),
        Regex("^" + ("(.+?)") + Regex.escape("쪽 합치기") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Gabungkan ", 0, " halaman"),
        Regex("^" + Regex.escape("글자 읽는 중 ") + "(.+?)" + Regex.escape("/") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Membaca teks ", 0, "/", 1),
        Regex("^" + Regex.escape("넣은 표시 ") + "(.+?)" + Regex.escape("개") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " tanda ditemukan"),
        Regex("^" + ("(.+?)") + Regex.escape("쪽 중 ") + "(.+?)" + Regex.escape("쪽에 서명·워터마크·날짜 도장이 있어요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Ada tanda tangan, watermark, atau cap tanggal di ", 1, " dari ", 0, " halaman"),
        Regex("^" + Regex.escape("모든 쪽에서 서명·워터마크·날짜 도장 ") + "(.+?)" + Regex.escape("개를 지워 새 PDF로 저장해요. 원래 파일은 그대로 남아요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Menghapus ", 0, " tanda tangan, watermark, dan cap tanggal dari semua halaman lalu menyimpannya sebagai PDF baru. File asli tetap ada."),
        Regex("^" + ("(.+?)") + Regex.escape(" 배치 · A4 종이 ") + "(.+?)" + Regex.escape("장 (부수는 다음 화면에서 정해요)") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Tata letak ", 0, " · ", 1, " lembar A4 (jumlah salinan diatur di layar berikutnya)"),
        Regex("^" + Regex.escape("사진 앱에 ") + "(.+?)" + Regex.escape("장 저장했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " foto disimpan ke aplikasi Foto."),
        Regex("^" + ("(.+?)") + Regex.escape("/") + "(.+?)" + Regex.escape("쪽 편집") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Edit halaman ", 0, "/", 1),
        Regex("^" + Regex.escape("사진 앱에 ") + "(.+?)" + Regex.escape("장 저장했습니다.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " foto disimpan ke aplikasi Foto."),
        Regex("^" + ("(.+?)") + Regex.escape("일 무료 체험 후 ") + "(.+?)" + Regex.escape(" ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Uji coba gratis ", 0, " hari, lalu ", 2, " per ", 1),
        Regex("^" + ("(.+?)") + Regex.escape("일 무료 체험이 끝나면 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("씩 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Setelah uji coba gratis ", 0, " hari, ", 2, " ditagih ", 1, " secara otomatis. Batalkan selama uji coba agar tidak dikenai biaya. Batalkan kapan saja di Google Play › Pembayaran & langganan paling lambat 24 jam sebelum periode berakhir."),
        Regex("^" + ("(.+?)") + Regex.escape(" ") + "(.+?)" + Regex.escape("씩 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(1, " ditagih ", 0, " secara otomatis dan diperpanjang kecuali dibatalkan paling lambat 24 jam sebelum periode berakhir. Batalkan kapan saja di Google Play › Pembayaran & langganan."),
        Regex("^" + ("(.+?)") + Regex.escape("일 무료 체험") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Uji coba gratis ", 0, " hari"),
        Regex("^" + ("(.+?)") + Regex.escape(" 무료 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("회를 모두 사용했어요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Jatah gratis ", 1, " ", 2, " kali untuk ", 0, " sudah habis"),
        Regex("^" + Regex.escape("다음 달 1일에 다시 ") + "(.+?)" + Regex.escape("회가 생겨요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " kali lagi tersedia pada tanggal 1 bulan depan"),
        Regex("^" + Regex.escape("내일 다시 ") + "(.+?)" + Regex.escape("회가 생겨요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " kali lagi tersedia besok"),
        Regex("^" + Regex.escape("광고 보고 ") + "(.+?)" + Regex.escape(" 1회 더") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Tonton iklan untuk 1 kali ", 0, " lagi"),
        Regex("^" + Regex.escape("무료 체험이 ") + "(.+?)" + Regex.escape("일 뒤 끝나요") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Uji coba gratis berakhir dalam ", 0, " hari"),
        Regex("^" + ("(.+?)") + Regex.escape("일 무료 → ") + "(.+?)" + Regex.escape("(") + "(.+?)" + Regex.escape(") → 이후 ") + "(.+?)" + Regex.escape(" ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("Gratis ", 0, " hari → ", 1, " (", 2, ") → lalu ", 4, "/", 3),
        Regex("^" + ("(.+?)") + Regex.escape("(") + "(.+?)" + Regex.escape(") → 이후 ") + "(.+?)" + Regex.escape(" ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " (", 1, ") → lalu ", 3, "/", 2),
        Regex("^" + ("(.+?)") + Regex.escape("일 무료 체험이 끝나면 ") + "(.+?)" + Regex.escape(" 요금은 ") + "(.+?)" + Regex.escape(", 그 뒤로는 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("가 자동 결제돼요. 체험 중 해지하면 요금이 나가지 않아요. 기간이 끝나기 24시간 전까지 Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Setelah uji coba gratis ", 0, " hari, biaya ", 1, " adalah ", 2, ", lalu ", 4, " ditagih ", 3, " secara otomatis. Batalkan selama uji coba agar tidak dikenai biaya. Batalkan kapan saja di Google Play › Pembayaran & langganan paling lambat 24 jam sebelum periode berakhir."),
        Regex("^" + ("(.+?)") + Regex.escape(" 요금은 ") + "(.+?)" + Regex.escape(", 그 뒤로는 ") + "(.+?)" + Regex.escape(" ") + "(.+?)" + Regex.escape("가 자동 결제되며, 기간이 끝나기 24시간 전까지 해지하지 않으면 자동 갱신돼요. Google Play › 결제 및 정기 결제에서 언제든 해지할 수 있어요.") + "$", RegexOption.DOT_MATCHES_ALL) to listOf("Biaya ", 0, " adalah ", 1, ", lalu ", 3, " ditagih ", 2, " secara otomatis dan diperpanjang kecuali dibatalkan paling lambat 24 jam sebelum periode berakhir. Batalkan kapan saja di Google Play › Pembayaran & langganan."),
        Regex("^" + Regex.escape("첫 ") + "(.+?)" + Regex.escape("개월") + "$", RegexOption.DOT_MATCHES_ALL) to listOf(0, " bulan pertama"),
        Regex("^" + Regex.escape("월 약 ") + "(.+?)$", RegexOption.DOT_MATCHES_ALL) to listOf("sekitar ", 0, "/bulan"),
        )
    }

}
