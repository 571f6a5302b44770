package app.docviewer.api

// Lazily built lookup table that maps Korean UI strings to their Indonesian translations.
object I18nCoin {
    /**
     * Built on first read of id rather than when I18nCoin loads, so the whole table is only paid
     * for once it is needed. Kotlin's default lazy mode is synchronized, so concurrent first reads
     * still build it only once. Keys must match the Korean source text exactly, character for
     * character. If a Korean string changes wording, spacing or punctuation, its key here must
     * change too, or the lookup for it no longer matches.
     */
    private val id: HashMap<String, String> by lazy {
        // With hashMapOf, a repeated key silently keeps only the last pair, so a new entry whose
        // Korean text duplicates an existing key replaces that translation. Several entries are
        // fragments that get joined with other text, and their spacing carries over into the
        // translation. "오늘 광고로 받은 코인 " and "버전 " end in a space, as do their translations, so a
        // number appended after them stays separated. " · 남은 기간이 있으면 …" starts with a separator so
        // it can follow a preceding label. Trimming either side breaks both the key match and the
        // joined spacing. Multi-line texts embed "\n" inside the key itself, and the translation
        // keeps one line break in the same place. Numbers written into the wording, such as 90
        // days and the ticket counts, are plain text in each language, so a changed rule means
        // editing both sides.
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
}
