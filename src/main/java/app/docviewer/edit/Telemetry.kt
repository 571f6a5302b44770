package app.docviewer.edit

/**
 * 텔레메트리 이벤트 지점.
 *
 * - 기본 sink는 null → 아무 일도 안 일어난다.
 * - sink가 없으면 Pair 리스트를 만들기 전에 바로 돌아간다.
 */
object Telemetry {
    @Volatile var sink: ((event: String, params: Map<String, Any>) -> Unit)? = null

    /** 값이 null인 파라미터는 빼고 sink에 넘긴다. */
    fun log(name: String, vararg params: Pair<String, Any?>) {
        // Reading the volatile sink once means a concurrent reset to null cannot strike between
        // check and call.
        val s = sink ?: return
        try {
            // ("ext" to null) is dropped, so the sink never sees null values.
            s(name, params.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
        } catch (e: Throwable) {
            // 분석이 본체를 죽이면 안 된다.
        }
    }

    /**
     * 파일명에서 확장자만 뽑는다. 정리하지 않고 허용 집합(1~5자 ASCII 영숫자)만 통과시키며,
     * 그 밖은 전부 "unknown".
     */
    fun ext(name: String?): String =
        name?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.length in 1..5 && it.all { c -> c in 'a'..'z' || c in '0'..'9' } }
            ?: "unknown"
}
