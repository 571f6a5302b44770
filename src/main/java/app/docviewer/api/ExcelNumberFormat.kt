package app.docviewer.api

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * 엑셀 number format 코드 서브셋 렌더러.
 *
 * 지원: 내장 포맷(BUILTIN), 사용자 정의의 0 # ? . , % E+E- 천단위, 소수자릿수 반올림,
 * 구간(양수;음수;0;텍스트), 따옴표 리터럴, \escape, _x, *x(건너뜀), @, [$-..] 로케일 접두
 * (심볼만 유지), 색상·조건 브래킷 제거, D/M/Y/H/S + AM/PM + [h]/[m]/[s] 경과시간 + 요일.
 *
 * CellValue(Number/Text/Bool/Error/Empty) + 포맷 + date1904 → 표시 문자열.
 * 섹션 캐시는 synchronized.
 */
object ExcelNumberFormat {

    /** OOXML 내장 포맷 (numFmtId → 코드). */
    val BUILTIN: Map<Int, String> = mapOf(
        0 to "General",
        1 to "0",
        2 to "0.00",
        3 to "#,##0",
        4 to "#,##0.00",
        5 to "\"₩\"#,##0;\\-\"₩\"#,##0",
        6 to "\"₩\"#,##0;[Red]\\-\"₩\"#,##0",
        7 to "\"₩\"#,##0.00;\\-\"₩\"#,##0.00",
        8 to "\"₩\"#,##0.00;[Red]\\-\"₩\"#,##0.00",
        9 to "0%",
        10 to "0.00%",
        11 to "0.00E+00",
        12 to "# ?/?",
        13 to "# ??/??",
        14 to "yyyy-mm-dd",
        15 to "d-mmm-yy",
        16 to "d-mmm",
        17 to "mmm-yy",
        18 to "h:mm AM/PM",
        19 to "h:mm:ss AM/PM",
        20 to "h:mm",
        21 to "h:mm:ss",
        22 to "yyyy-mm-dd h:mm",
        27 to "yyyy\"년\" mm\"월\" dd\"일\"",
        28 to "mm-dd",
        29 to "mm-dd",
        30 to "mm-dd-yy",
        31 to "yyyy\"년\" mm\"월\" dd\"일\"",
        32 to "h\"시\" mm\"분\"",
        33 to "h\"시\" mm\"분\" ss\"초\"",
        34 to "yyyy-mm-dd",
        35 to "yyyy-mm-dd",
        36 to "yyyy\"년\" mm\"월\" dd\"일\"",
        37 to "#,##0 ;(#,##0)",
        38 to "#,##0 ;[Red](#,##0)",
        39 to "#,##0.00;(#,##0.00)",
        40 to "#,##0.00;[Red](#,##0.00)",
        41 to "_-* #,##0_-;\\-* #,##0_-;_-* \"-\"_-;_-@_-",
        42 to "_-\"₩\"* #,##0_-;\\-\"₩\"* #,##0_-;_-\"₩\"* \"-\"_-;_-@_-",
        43 to "_-* #,##0.00_-;\\-* #,##0.00_-;_-* \"-\"??_-;_-@_-",
        44 to "_-\"₩\"* #,##0.00_-;\\-\"₩\"* #,##0.00_-;_-\"₩\"* \"-\"??_-;_-@_-",
        45 to "mm:ss",
        46 to "[h]:mm:ss",
        47 to "mm:ss.0",
        48 to "##0.0E+0",
        49 to "@",
        50 to "yyyy-mm-dd",
        51 to "yyyy\"년\" mm\"월\" dd\"일\"",
        52 to "yyyy-mm",
        53 to "mm\"월\" dd\"일\"",
        54 to "yyyy\"년\" mm\"월\" dd\"일\"",
        55 to "yyyy-mm",
        56 to "mm\"월\" dd\"일\"",
        57 to "yyyy-mm-dd",
        58 to "yyyy\"년\" mm\"월\" dd\"일\""
    )

    // LRU 캐시 (포맷 코드 → 섹션 목록). 경량 + 스레드 안전.
    private val cache = object : LinkedHashMap<String, List<String>>(64, 0.75f, true) {
        // The third constructor argument makes the map access-ordered, and this override evicts
        // the least recently used entry once more than 256 codes are held. Because a get in access
        // order mutates the map, every access goes through synchronized(cache) in sections.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>?) =
            size > 256
    }

    /**
     * KO_DAYS and EN_DAYS are indexed by DayOfWeek.value - 1, so Monday (value 1) maps to index 0;
     * EN_MONTHS is indexed by monthValue - 1.
     */
    private val KO_DAYS = arrayOf("월", "화", "수", "목", "금", "토", "일")
    private val EN_DAYS = arrayOf(
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    )
    private val EN_MONTHS = arrayOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    /** CellValue + 포맷 → 표시 문자열. */
    fun format(v: CellValue, fmt: String, date1904: Boolean): String {
        // Only Text and Number look at the format code. Booleans, error codes and formulas without
        // a cached result produce fixed strings whatever the format is.
        return when (v) {
            is CellValue.Empty -> ""
            is CellValue.Text -> formatText(v.value, fmt)
            is CellValue.Bool -> if (v.value) "TRUE" else "FALSE"
            is CellValue.Error -> v.code
            is CellValue.FormulaNoCache -> "저장된 계산 결과 없음"
            is CellValue.Number -> formatNumber(v.value, fmt, date1904)
        }
    }

    // ---- 토크나이징 (따옴표/브래킷/백슬래시 인식) ----

    /** 포맷 코드를 ; 로 분할 (따옴표·브래킷 내부의 ; 는 제외). */
    private fun sections(fmt: String): List<String> =
        synchronized(cache) {
            // A cache hit in getOrPut also marks the code as recently used; a miss tokenizes the
            // code once and stores the list.
            cache.getOrPut(fmt) {
                val out = ArrayList<String>()
                var cur = StringBuilder()
                var q = false; var br = false; var esc = false
                for (ch in fmt) {
                    when {
                        esc -> { cur.append(ch); esc = false }
                        // The backslash itself is kept so that later stages still see the escape;
                        // the escaped character is copied without being read as a quote, bracket
                        // or separator.
                        ch == '\\' -> { cur.append(ch); esc = true }
                        ch == '"' -> { q = !q; cur.append(ch) }
                        q -> cur.append(ch)
                        // Brackets are only tracked outside quotes, so a ';' inside a condition
                        // such as [<0;x] does not split the code.
                        ch == '[' -> { br = true; cur.append(ch) }
                        ch == ']' -> { br = false; cur.append(ch) }
                        ch == ';' && !br -> { out.add(cur.toString()); cur = StringBuilder() }
                        else -> cur.append(ch)
                    }
                }
                // The final section is always added, so the list is never empty: "" gives [""] and
                // "0;" gives ["0", ""].
                out.add(cur.toString())
                out
            }
        }

    /** 문자열 셀에 포맷 적용 (보통 4구간의 4번째 또는 @ 치환). */
    private fun formatText(s: String, fmt: String): String {
        val secs = sections(fmt)
        val sec = when {
            // With four or more sections, text always uses the fourth. Example:
            // "0;-0;0;\"[\"@\"]\"" with text ab yields [ab].
            secs.size >= 4 -> secs[3]
            // A lone section without @ leaves the text unchanged (the else branch), so "0.00"
            // applied to a text cell returns the raw text.
            secs.size == 1 && secs[0].contains('@') -> secs[0]
            else -> return s
        }
        return literalize(sec).replace("\u0000", s)   // @ 자리 → 실제 텍스트
    }

    /** 섹션을 문자 단위로 읽어 리터럴 텍스트만 추출. @ 는 \u0000 마커로 남김. */
    private fun literalize(sec: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < sec.length) {
            when (val ch = sec[i]) {
                '"' -> {                       // "..." 리터럴
                    // An unterminated quote copies everything to the end of the section; i = e
                    // lands on the closing quote (or past the end), and the shared i++ steps
                    // beyond it.
                    val e = sec.indexOf('"', i + 1).let { if (it < 0) sec.length else it }
                    sb.append(sec, i + 1, e); i = e
                }
                '\\' -> { if (i + 1 < sec.length) sb.append(sec[i + 1]); i++ }
                '_' -> { sb.append(' '); i++ }         // _x : x폭 공백 → 공백 1개
                '*' -> { i++ }                          // *x : 반복 채움 → 생략
                '@' -> sb.append('\u0000')
                '[' -> {
                    // Without a closing ']', e becomes the last index, so inner excludes the final
                    // character and the loop ends after it. Brackets that are not $-locales
                    // (colors, conditions, elapsed time) produce no output.
                    val e = sec.indexOf(']', i).let { if (it < 0) sec.length - 1 else it }
                    val inner = sec.substring(i + 1, e)
                    // [$₩-412] / [$₩] 로케일 → 통화 심볼만
                    if (inner.startsWith("$")) sb.append(inner.drop(1).substringBefore('-'))
                    i = e
                }
                else -> sb.append(ch)
            }
            // This shared increment finishes every branch; the two-character forms (\x, _x, *x)
            // add their own extra i++ to skip the second character.
            i++
        }
        return sb.toString()
    }

    /** 섹션에서 [색상]/[조건] 제거. */
    private fun stripBrackets(sec: String): String =
        sec.replace(Regex("\\[(?:Red|Black|Blue|Green|White|Yellow|Cyan|Magenta|Color\\s*\\d+|[<>=][^\\]]*)]", RegexOption.IGNORE_CASE), "")

    /** 첫 섹션이 날짜·시간 포맷인가. */
    fun isDateFormat(fmt: String): Boolean {
        // 첫 섹션만 검사: 섹션 토큰 스캔(AM/PM·aaa·[h]/[m]/[s] 포함).
        val sec = sections(fmt)[0]
        // General 섹션은 날짜 아님
        if (sec.trim().equals("General", ignoreCase = true)) return false
        // q tracks quoted text so that letters inside quotes, such as "Day", never mark a format
        // as a date.
        var q = false; var i = 0
        while (i < sec.length) {
            val ch = sec[i]
            when {
                ch == '"' -> q = !q
                // Escapes, _x padding and *x fill skip their next character here, so \d or _) is
                // not taken as a date letter.
                !q && (ch == '\\' || ch == '_' || ch == '*') -> i++
                !q && ch == '[' -> {                         // [h]/[mm]/[ss] 경과시간 = 시간 포맷
                    val e = sec.indexOf(']', i)
                    val inner = if (e > i) sec.substring(i + 1, e).lowercase() else ""
                    if (inner.matches(Regex("h+|m+|s+"))) return true
                    // Non-elapsed brackets such as [Red] or [$-412] are skipped whole, so their
                    // letters are not scanned; a missing ']' ends the scan.
                    i = if (e < 0) sec.length else e
                }
                // Any unquoted y, m, d, h or s, in either case, is enough; "0.00E+00" has none of
                // these letters and stays numeric.
                !q && ch.lowercaseChar() in "ymdhs" -> return true
                !q && sec.regionMatches(i, "AM/PM", 0, 5, true) -> return true
                !q && sec.regionMatches(i, "aaa", 0, 3, true) -> return true
            }
            i++
        }
        return false
    }

    /** 숫자 → 문자열. */
    fun formatNumber(value: Double, fmt0: String, date1904: Boolean): String {
        // NaN and infinities never reach section parsing; they map straight to error texts.
        if (value.isNaN()) return "#NUM!"
        if (value.isInfinite()) return "#DIV/0!"
        val fmt = fmt0.ifBlank { "General" }
        val secs = sections(fmt)
        var v = value
        // 섹션 선택
        val sec = when {
            secs.size == 1 -> secs[0]
            // With two sections, negatives use the second section with their magnitude, and zero
            // goes with positives. With three or more, zero gets the third. Example: "0;(0);-"
            // with -5 gives section "(0)" and v = 5, which renders as (5).
            secs.size == 2 -> if (v < 0) { v = -v; secs[1] } else secs[0]
            else -> when { v > 0 -> secs[0]; v < 0 -> { v = -v; secs[1] }; else -> secs[2] }
        }
        val s = stripBrackets(sec)
        // An exact General section renders the original signed value. A blank section counts only
        // when it is the sole section; a blank zero section such as the third one in "0;-0;" falls
        // through to formatNumeric and prints "".
        if (s.equals("General", ignoreCase = true) || s.isBlank() && secs.size == 1) {
            return general(value)
        }
        // A General section padded with spaces renders v, which for the negative section is
        // already the magnitude.
        if (s.trim().equals("General", ignoreCase = true)) {
            return general(v)   // 음수는 섹션에서 처리됨
        }
        if (isDateFormat(s)) return formatDate(v, s, date1904)
        if (s.contains('@')) {               // 숫자 자리표시 없는 @ 섹션: @ 자리에 General 값
            // An @ section with no digit placeholders, for example "\"Total: \"@", prints its
            // literals with the General value in place of @.
            if (s.none { it in "0#?" }) return literalize(s).replace("\u0000", general(value))
        }
        // The minus sign is added only for a single-section code; codes with several sections
        // carry their own negative text.
        return formatNumeric(v, s, negativeSign = value < 0 && secs.size == 1)
    }

    /** General 렌더: 1e11 이상/1e-9 미만은 과학표기, 유효숫자 ≤10. */
    fun general(v: Double): String {
        if (v == 0.0) return "0"
        val a = abs(v)
        // Example: 1.5e-10 formats as 1.50000E-10, the trailing zeros are trimmed, and the result
        // is 1.5E-10.
        if (a >= 1e11 || a < 1e-9) {
            val s = String.format(Locale.ROOT, "%.5E", v)   // 1.23457E+11
            val mant = s.substringBefore('E').trimEnd('0').trimEnd('.')
            val exp = s.substringAfter('E').toInt()
            return mant + "E" + (if (exp < 0) "-" else "+") + abs(exp).toString().padStart(2, '0')
        }
        // Integral values below the scientific threshold print without a decimal point, for
        // example 42.0 prints as 42.
        if (v == floor(v) && a < 1e15) return v.toLong().toString()
        val digits = if (a >= 1) floor(log10(a)).toInt() + 1 else 0
        // At most 10 significant digits are kept around the decimal point. Example:
        // 123.456789012345 has 3 integer digits, so the scale is 7, giving 123.4567890 and, after
        // stripping zeros, 123.456789. Values below 1 get the full scale of 10.
        val scale = (10 - digits).coerceIn(0, 10)
        return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()
    }

    /** 섹션(문자 단위 스캔에서) 숫자 포맷 적용. */
    private fun formatNumeric(v0: Double, sec: String, negativeSign: Boolean): String {
        var v = abs(v0)
        val placeholders = "0#?.,%Ee+-"
        // 토큰 구조 파악: [#0?][.][digits][,...][%...]
        // 리터럴 머리/suffix 분리 + 내부 숫자 패턴 추출
        var first = -1; var last = -1
        // pct counts every % outside quotes, escapes and brackets, wherever it sits, while first
        // and last mark the span of the digit pattern.
        var q = false; var i = 0; var pct = 0
        while (i < sec.length) {
            val ch = sec[i]
            if (!q && ch == '%') pct++
            when {
                ch == '"' -> q = !q
                !q && ch == '\\' -> i++
                !q && ch == '_' -> i++
                !q && ch == '*' -> i++
                !q && ch == '[' -> { i = sec.indexOf(']', i).let { if (it < 0) sec.length else it } }
                // The span starts at the first 0, # or ? and is extended by later placeholders and
                // by '.', ',' and '%'. Those three characters only count once a digit has been
                // seen.
                !q && ch in "0#?" -> { if (first < 0) first = i; last = i }
                !q && ch in ".,%" && first >= 0 -> last = i
                // E is part of the pattern only when it directly follows digits and comes before +
                // or -; the exponent's digit placeholders are then taken into the span as well.
                !q && (ch == 'E' || ch == 'e') && first >= 0 && i + 1 < sec.length && sec[i+1] in "+-" -> {
                    last = i + 1; i++
                    while (i + 1 < sec.length && sec[i+1] in "0#?") { i++; last = i }
                }
            }
            i++
        }
        // A section with no digit placeholders prints only its literal text, so a zero section of
        // "-" prints -.
        if (first < 0) return (if (negativeSign) "-" else "") + literalize(sec).replace("\u0000", "")
        val prefix = literalize(sec.substring(0, first))
        val num = sec.substring(first, last + 1)
        val suffixRaw = sec.substring(last + 1)
        // The % signs inside the pattern span move to the suffix, so "0.00%" has num "0.00%" and
        // suffix "%".
        val suffix = "%".repeat(num.count { it == '%' }) + literalize(suffixRaw)
        // The value is multiplied by 100 once per % outside quotes and escapes, before or after
        // the number. Each % is also printed once.
        repeat(pct) { v *= 100.0 }
        // Quoted or escaped characters between digits are dropped here, leaving only placeholder
        // characters.
        val numClean = num.filter { it in placeholders || it == '%' }.replace("%", "")

        val body: String
        val expIdx = numClean.indexOfFirst { it == 'E' || it == 'e' }
        if (expIdx >= 0) {                   // 과학표기
            val mant = numClean.substring(0, expIdx)
            val expPat = numClean.substring(expIdx + 2)
            val expDigits = expPat.count { it in "0#?" }.coerceAtLeast(1)
            val decimals = mant.substringAfter('.', "").count { it in "0#?" }
            val intPh = mant.substringBefore('.').count { it in "0#?" }.coerceAtLeast(1)
            var exp = if (v == 0.0) 0 else floor(log10(v)).toInt()
            // Engineering layouts align the exponent to the number of integer placeholders.
            // Example: "##0.0E+0" with 12345 gives exp 4, which floorDiv turns into 3, so the
            // mantissa is 12.345 and the output is 12.3E+3.
            if (intPh > 1) exp = Math.floorDiv(exp, intPh) * intPh    // ##0.0E+0 등 지수 배수 정렬
            var mv = v / 10.0.pow(exp)
            var ms = BigDecimal.valueOf(mv).setScale(decimals, RoundingMode.HALF_UP)
            // Rounding can push the mantissa up to the next power. Example: "0.00E+00" with 9.999
            // rounds to 10.00, so exp becomes 1 and the output is 1.00E+01.
            if (ms.toDouble() >= 10.0.pow(intPh)) { exp += intPh; mv = v / 10.0.pow(exp); ms = BigDecimal.valueOf(mv).setScale(decimals, RoundingMode.HALF_UP) }
            // A negative exponent always shows '-'; a positive one shows '+' only for an E+
            // pattern, and no sign for E-.
            val sign = if (exp < 0) "-" else if (numClean[expIdx + 1] == '+') "+" else ""
            body = ms.toPlainString() + numClean[expIdx].uppercase() + sign +
                abs(exp).toString().padStart(expDigits, '0')
        } else {
            // 끝에 붙은 콤마마다 콤마 제거 + /1000 (#,##0, → 단위축소)
            var n = numClean
            // Each trailing comma divides by 1000. Example: "#,##0," with 1234567 uses 1234.567,
            // which prints as 1,235.
            while (n.endsWith(",")) { v /= 1000.0; n = n.dropLast(1) }
            val intPart = n.substringBefore('.')
            val decPart = if (n.contains('.')) n.substringAfter('.') else ""
            val grouping = intPart.contains(',')
            val minInt = intPart.count { it == '0' }
            val minDec = decPart.count { it == '0' }
            val maxDec = decPart.count { it in "0#?" }
            var ip: String
            var dp: String
            // Rounding happens once at the largest decimal count, and the integer and fraction
            // parts are both read from that one rounded value.
            val bd = BigDecimal.valueOf(v).setScale(maxDec, RoundingMode.HALF_UP)
            ip = bd.toBigInteger().toString()
            dp = if (maxDec > 0) bd.toPlainString().substringAfter('.', "").padEnd(maxDec, '0') else ""
            // 필수 자리(0) 수를 넘는 뒤쪽 0 제거
            while (dp.length > minDec && dp.endsWith('0')) dp = dp.dropLast(1)
            // Without a required integer 0, a zero integer part vanishes, so "#.##" with 0.5
            // prints .5.
            if (ip == "0" && minInt == 0) ip = ""
            // Required zeros pad on the left, for example "000" with 7 prints 007.
            if (ip.length < minInt) ip = ip.padStart(minInt, '0')
            // Any comma in the integer pattern turns on grouping by threes from the right: 1234567
            // becomes 1,234,567.
            if (grouping && ip.length > 3) ip = ip.reversed().chunked(3).joinToString(",").reversed()
            // A pattern ending in '.' with no decimal places prints no decimal point.
            body = ip + (if (n.contains('.') && (dp.isNotEmpty() || decPart.isNotEmpty())) ".$dp" else "")
        }
        // The sign goes before the prefix literal, so "\"$\"0" with -5 in a single section prints
        // -$5.
        return (if (negativeSign && v0 != 0.0) "-" else "") + prefix + body + suffix
    }

    /** 시리얼 → 날짜 (1900 윤년 버그 보정, 1900/1904 epoch). 범위 밖이면 null. */
    fun serialToDateTime(serial: Double, date1904: Boolean): LocalDateTime? {
        // Values outside this range, including all negatives, return null, and formatDate shows
        // them as hashes.
        if (serial < 0 || serial > 2_958_466.0) return null
        var d = floor(serial).toLong()
        // The day fraction becomes milliseconds, so 0.5 gives 43,200,000 ms, which is noon.
        val ms = Math.round((serial - d) * 86_400_000.0)
        val base = if (date1904) {
            LocalDateTime.of(1904, 1, 1, 0, 0).plusDays(d)
        } else when {
            // In the 1900 system, serial 1 is 1900-01-01. From serial 61 on, the base shifts back
            // a day, so 61 is 1900-03-01.
            d < 60 -> LocalDateTime.of(1899, 12, 31, 0, 0).plusDays(d)
            d == 60L -> LocalDateTime.of(1900, 2, 28, 0, 0)      // 가짜 2/29
            else -> LocalDateTime.of(1899, 12, 30, 0, 0).plusDays(d)
        }
        return base.plusNanos(ms * 1_000_000)
    }

    /**
     * Renders date and time sections in two passes. A tokenizer first turns the section into
     * literal and date-part tokens. A second pass prints each token from one LocalDateTime, or
     * from the total seconds for elapsed tokens. The m token is resolved as minute or month using
     * its neighbouring tokens.
     */
    private fun formatDate(v0: Double, sec: String, date1904: Boolean): String {
        // 초 단위(.0) 있으면 반올림 금지, 아니면 초 반올림
        val keepSub = Regex("[sS]\\.0").containsMatchIn(sec)
        // Rounding to whole seconds keeps 0.99999999 from printing as 23:59:59 when the result
        // should be the next midnight; a pattern with s.0 keeps the sub-second part.
        val v = if (keepSub) v0 else (Math.round(v0 * 86_400.0) / 86_400.0)
        val dt = serialToDateTime(v, date1904) ?: return "#".repeat(8)
        // Any AM/PM or A/P marker switches every h token to 12-hour clock, with hour 0 shown as
        // 12.
        val hasAmPm = sec.contains("AM/PM", true) || sec.contains("A/P", true)
        // Elapsed tokens use the whole serial, days included, so 1.5 gives 129600 seconds and [h]
        // prints 36.
        val totalSeconds = v * 86_400.0

        // 토큰 추출 (lit = 그대로 출력할 리터럴)
        data class Tok(val t: String, val lit: Boolean)
        val toks = ArrayList<Tok>()
        var i = 0; val sb = StringBuilder()
        while (i < sec.length) {
            val ch = sec[i]
            if (ch == '"') {
                val e = sec.indexOf('"', i + 1).let { if (it < 0) sec.length else it }
                toks.add(Tok(sec.substring(i + 1, e), true)); i = e + 1
            } else if (ch == '\\') { if (i + 1 < sec.length) toks.add(Tok(sec[i + 1].toString(), true)); i += 2 }
            else if (ch == '_') { toks.add(Tok(" ", true)); i += 2 }
            else if (ch == '*') { i += 2 }
            else if (ch == '[') {
                val e = sec.indexOf(']', i).let { if (it < 0) sec.length - 1 else it }
                val inner = sec.substring(i + 1, e).lowercase()
                // Only elapsed-time brackets become tokens; colors, conditions and locale brackets
                // are dropped here.
                if (inner.matches(Regex("h+|m+|s+"))) toks.add(Tok("[$inner]", false))  // 경과시간
                i = e + 1
            } else if (sec.regionMatches(i, "AM/PM", 0, 5, true)) { toks.add(Tok("AM/PM", false)); i += 5 }
            else if (sec.regionMatches(i, "A/P", 0, 3, true)) { toks.add(Tok("A/P", false)); i += 3 }
            else if (ch.lowercaseChar() in "ymdhsa") {
                // AM/PM and A/P are matched before this branch, because otherwise their 'a' would
                // start a run. Runs are grouped case-insensitively and lowercased, so YYYY and
                // yyyy match the same branch.
                var j = i; while (j < sec.length && sec[j].lowercaseChar() == ch.lowercaseChar()) j++
                toks.add(Tok(sec.substring(i, j).lowercase(), false)); i = j
            } else if (ch == '.' && i + 1 < sec.length && sec[i+1] == '0') {
                // Only '.' followed by 0 counts as fractional seconds; any other '.' is printed as
                // a literal.
                var j = i + 1; while (j < sec.length && sec[j] == '0') j++
                toks.add(Tok(sec.substring(i, j), false))   // .000 초 소수
                i = j
            } else { toks.add(Tok(ch.toString(), true)); i++ }
        }
        // m 을 분으로: h/[h] 다음이거나 s/[s] 앞이면 분
        fun isMinute(k: Int): Boolean {
            // Only m and mm can be minutes. Literal tokens such as ':' are skipped when looking
            // for neighbours, so in "h:mm" the mm is a minute, in "mm:ss" it is a minute, and in
            // "mm-dd" it is a month.
            if (toks[k].lit || !toks[k].t.startsWith("m") || toks[k].t.length > 2) return false
            val prev = (k - 1 downTo 0).firstOrNull { !toks[it].lit }?.let { toks[it].t }
            val next = ((k + 1) until toks.size).firstOrNull { !toks[it].lit }?.let { toks[it].t }
            return (prev != null && (prev.startsWith("h") || prev.startsWith("[h"))) ||
                (next != null && (next.startsWith("s") || next.startsWith("[s")))
        }
        val h24 = dt.hour
        toks.forEachIndexed { k, tk ->
            val t = tk.t
            when {
                tk.lit -> sb.append(t)
                // A y run longer than two letters prints the full year; y and yy print two digits.
                t == "yyyy" || (t.length > 2 && t[0] == 'y') -> sb.append(dt.year)
                t[0] == 'y' -> sb.append((dt.year % 100).toString().padStart(2, '0'))
                t[0] == 'm' && isMinute(k) -> sb.append(if (t.length == 2) dt.minute.toString().padStart(2, '0') else dt.minute.toString())
                t == "m" -> sb.append(dt.monthValue)
                t == "mm" -> sb.append(dt.monthValue.toString().padStart(2, '0'))
                t == "mmm" -> sb.append(EN_MONTHS[dt.monthValue - 1].take(3))
                t == "mmmmm" -> sb.append(EN_MONTHS[dt.monthValue - 1].take(1))
                // Month runs of four letters, or six or more, print the full English name; exactly
                // five letters print only its first letter.
                t[0] == 'm' -> sb.append(EN_MONTHS[dt.monthValue - 1])
                t == "d" -> sb.append(dt.dayOfMonth)
                t == "dd" -> sb.append(dt.dayOfMonth.toString().padStart(2, '0'))
                t == "ddd" -> sb.append(EN_DAYS[dt.dayOfWeek.value - 1].take(3))
                // Day runs of four or more letters print the full English weekday.
                t[0] == 'd' -> sb.append(EN_DAYS[dt.dayOfWeek.value - 1])
                t == "aaa" -> sb.append(KO_DAYS[dt.dayOfWeek.value - 1])
                t.startsWith("aaaa") -> sb.append(KO_DAYS[dt.dayOfWeek.value - 1]).append("요일")
                // A single a or aa has no meaning here and is printed as it stands.
                t[0] == 'a' -> sb.append(t)
                t[0] == 'h' -> {
                    val hh = if (hasAmPm) (h24 % 12).let { if (it == 0) 12 else it } else h24
                    sb.append(if (t.length >= 2) hh.toString().padStart(2, '0') else hh.toString())
                }
                t[0] == 's' -> sb.append(if (t.length >= 2) dt.second.toString().padStart(2, '0') else dt.second.toString())
                // The bracket length sets the padding, so [hh] pads the hours to 2 digits, while
                // [h] uses padStart(1), which changes nothing.
                t.startsWith("[h") -> sb.append(floor(totalSeconds / 3600).toLong().toString().padStart(t.length - 2, '0'))
                t.startsWith("[m") -> sb.append(floor(totalSeconds / 60).toLong().toString().padStart(t.length - 2, '0'))
                t.startsWith("[s") -> sb.append(floor(totalSeconds).toLong().toString().padStart(t.length - 2, '0'))
                // AM/PM is rendered with the Korean morning and afternoon markers instead of the
                // English letters.
                t == "AM/PM" -> sb.append(if (h24 < 12) "오전" else "오후")
                t == "A/P" -> sb.append(if (h24 < 12) "A" else "P")
                t.startsWith(".") -> {   // .N 소수초
                    val n = t.length - 1
                    // Fractional seconds come from the nanos set by serialToDateTime and are
                    // rounded HALF_UP to the pattern's length. Example: 250 ms with .0 gives 0.25,
                    // which rounds to 0.3 and prints .3.
                    val frac = dt.nano / 1_000_000_000.0
                    sb.append(".").append(
                        BigDecimal(frac).setScale(n, RoundingMode.HALF_UP).toPlainString()
                            .substringAfter('.').padEnd(n, '0'))
                }
                else -> sb.append(t)
            }
        }
        return sb.toString()
    }
}
