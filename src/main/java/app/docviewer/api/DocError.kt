package app.docviewer.api

/**
 * Typed document failure: a user-facing [userMessage] plus a machine-matchable [detailCode],
 * which is also the exception message.
 */
sealed class DocError(
    val userMessage: String,
    /** 머신 매칭 키. */
    val detailCode: String,
) : Exception(detailCode) {

    /**
     * Shares its user text with PasswordRequired, so only the class or detailCode tells a wrong
     * password from a missing one.
     */
    class WrongPassword : DocError("문서 암호를 입력해 주세요.", "wrong_password")

    class PasswordRequired : DocError("문서 암호를 입력해 주세요.", "password_required")

    class Corrupted(code: String, cause: Throwable? = null) : DocError(
        "문서를 읽을 수 없습니다. 파일이 손상되었을 수 있습니다.",
        code,
    ) {
        init {
            // The Exception(detailCode) super call takes no cause, so it is attached here;
            // initCause may run only once.
            cause?.let { initCause(it) }
        }
    }

    class UnsupportedEncryption(code: String) : DocError(
        "이 문서의 암호화 방식은 아직 지원하지 않습니다.",
        code,
    )

    /**
     * Same user text as UnsupportedEncryption; only the class or detailCode separates them.
     */
    class DrmProtected(code: String) : DocError(
        "이 문서의 암호화 방식은 아직 지원하지 않습니다.",
        code,
    )

    class Unsupported(code: String) : DocError("아직 지원하지 않는 문서 형식입니다.", code)

    class ResourceLimit(code: String) : DocError("이 기기에서 열기 어려운 문서입니다.", code)

    class AccessLost : DocError("파일을 다시 선택해 주세요.", "access_lost")

    /** 빈 파일 — 열릴 내용 자체가 없다. */
    class EmptyFile : DocError(
        "내용이 없는 빈 파일(0바이트)입니다. 한글 등에서 내용을 넣고 저장한 뒤 열어 주세요.",
        "empty_file",
    )

    /** 미리 볼 수 있는 이미지가 없다. 메시지는 호출 측에서 바꿀 수 있다. */
    class NoPreview(code: String, message: String = "이 파일에는 미리 볼 수 있는 이미지가 없습니다.") : DocError(
        message, code,
    )
}
