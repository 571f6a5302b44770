package app.docviewer.engines

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentEngine
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Limits
import app.docviewer.api.OpenedDocument
import app.docviewer.file.Detection
import app.docviewer.file.FormatDetector
import app.docviewer.hwp.Hwp5Engine
import app.docviewer.hwp.HwpxEngine
import app.docviewer.image.PsdEngine
import app.docviewer.sheet.CsvOptions
import app.docviewer.sheet.SheetEngines
import app.docviewer.word.DocEngine
import app.docviewer.word.DocxEngine

import java.util.concurrent.CancellationException

/**
 * detect() → open() 파사드 + 엔진 레지스트리.
 *
 * PDF·AI 는 Android PdfEngine 으로 열므로 이 레지스트리에 없다.
 */
class DocumentOpener(private val limits: Limits = Limits.DEFAULT) {

    private val sheets = SheetEngines()
    /**
     * CSV, PDF and AI are absent; open() handles them before any lookup here.
     */
    private val engines: Map<DocumentFormat, DocumentEngine> = mapOf(
        DocumentFormat.HWP to Hwp5Engine(),
        DocumentFormat.HWPX to HwpxEngine(),
        DocumentFormat.DOC to DocEngine(),
        DocumentFormat.DOCX to DocxEngine(),
        DocumentFormat.XLS to sheets.xls,
        DocumentFormat.XLSX to sheets.xlsx,
        DocumentFormat.PSD to PsdEngine(),
        DocumentFormat.PSB to PsdEngine(),
    )

    /** 이름·MIME·내용으로 포맷을 판정한다. */
    fun detect(name: String?, mime: String?, src: ByteSource): Detection = FormatDetector.detect(name, mime, src, limits)

    /**
     * 레지스트리 디스패치. 암호화 OOXML 을 먼저 거른 뒤 포맷별 엔진에 넘긴다.
     * PDF·AI 는 Android PdfEngine 이 처리하므로 여기로 오면 IllegalStateException 을 던진다.
     * CSV 는 csv 옵션을 [SheetEngines.openCsv] 로 넘긴다.
     */
    fun open(
        src: ByteSource,
        det: Detection,
        name: String,
        password: CharArray?,
        cancel: CancelToken,
        csv: CsvOptions = CsvOptions(),
    ): OpenedDocument {
        // Checked before dispatch, so encrypted OOXML is rejected even when a password is given.
        if (det.encryptedOoxml) throw DocError.UnsupportedEncryption("ooxml_encrypted")
        return try {
            when (det.format) {
                DocumentFormat.CSV -> sheets.openCsv(src, csv, limits, name)
                DocumentFormat.PDF, DocumentFormat.AI ->
                    // Android PdfEngine 이 직접 연다(여기로 안 옴).
                    error("PDF·AI 는 Android PdfEngine 으로 연다")
                else -> engines.getValue(det.format).open(src, det.format, password, cancel, limits)
            }
        } catch (e: DocError) {
            throw e
        } catch (e: CancellationException) {
            // CancellationException is itself an IllegalStateException, so it is rethrown
            // unchanged either way.
            throw e
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch and is
            // mapped to ResourceLimit.
            throw DocError.ResourceLimit("oom")
        } catch (e: IllegalStateException) {
            // Must stay ahead of the Exception catch so error() from the PDF·AI branch is not
            // reported as Corrupted.
            throw e   // 프로그래밍 오류 — 가리지 않는다
        } catch (e: Exception) {
            // An IOException, for example, becomes Corrupted("engine_IOException", e).
            throw DocError.Corrupted("engine_${e.javaClass.simpleName}", e)
        }
    }
}
