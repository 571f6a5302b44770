package app.docviewer.api

import java.util.concurrent.CancellationException

/** 작업을 취소하기 위한 협력형 토큰. */
class CancelToken(private val limits: Limits = Limits.DEFAULT) {
    /**
     * Volatile so cancel from another thread reaches the worker's check.
     */
    @Volatile
    var cancelled: Boolean = false
        private set
    /**
     * Timeout counts from construction, not first check.
     */
    private val started: Long = System.currentTimeMillis()
    fun cancel() { cancelled = true }
    /** 취소되었거나 누적 처리시간이 상한을 넘으면 즉시 중단한다. */
    fun check() {
        if (cancelled) throw CancellationException("cancelled")
        if (System.currentTimeMillis() - started > limits.maxProcessingMillis) {
            throw DocError.ResourceLimit("timeout")
        }
    }
}
