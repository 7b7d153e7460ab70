// Stand-in for Android's PDF renderer (android.graphics.pdf.PdfDocument), which does not run under
// Robolectric: a shadow that keeps each finished page and the text drawn on it, and writes them
// out as plain text, one "--- page N ---" heading a page, instead of PDF bytes.
package subtitlestubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.floor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<TextKeepingCanvas>()

    @Implementation
    protected fun __constructor__() = Unit

    /**
     * Unlike PdfDocument, which throws IllegalStateException while a page is still open or after
     * close, this stub starts a page in any state, each on a fresh canvas that keeps only text.
     */
    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page =
        ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, TextKeepingCanvas()),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )

    /**
     * PdfDocument rejects a page that is not the current one or is already finished; this stub
     * adds whatever page it gets, so the same page can be listed twice.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += page.canvas as TextKeepingCanvas
    }

    @Implementation
    protected fun writeTo(output: OutputStream) {
        val text = pages.withIndex().joinToString("") { (index, page) ->
            "--- page ${index + 1} ---\n" + page.texts.joinToString("") { "$it\n" }
        }
        output.write(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Closing does nothing here, so writeTo still works afterwards, whereas PdfDocument throws
     * once closed.
     */
    @Implementation
    protected fun close() = Unit
}

/**
 * Keeps the text drawn inside the current clip, following translate, clipRect, save and restore.
 */
class TextKeepingCanvas : Canvas() {
    val texts = mutableListOf<String>()
    private var dx = 0f
    private var dy = 0f
    private var clip = RectF(0f, 0f, Float.MAX_VALUE, Float.MAX_VALUE)
    private val saved = ArrayDeque<Triple<Float, Float, RectF>>()

    override fun save(): Int {
        saved.addLast(Triple(dx, dy, RectF(clip)))
        return saved.size
    }

    override fun restore() {
        val (x, y, bounds) = saved.removeLast()
        dx = x
        dy = y
        clip = bounds
    }

    override fun translate(x: Float, y: Float) {
        dx += x
        dy += y
    }

    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float): Boolean {
        if (!clip.intersect(left + dx, top + dy, right + dx, bottom + dy)) clip.setEmpty()
        return !clip.isEmpty
    }

    override fun getClipBounds(bounds: Rect): Boolean {
        bounds.set(floor(clip.left - dx).toInt(), floor(clip.top - dy).toInt(), ceil(clip.right - dx).toInt(), ceil(clip.bottom - dy).toInt())
        return !clip.isEmpty
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) = keep(text, y)
    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) = keep(text.substring(start, end), y)
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) = keep(text.substring(start, end), y)
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) = keep(String(text, index, count), y)

    override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
        keep(text.substring(start, end), y)

    override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
        keep(String(text, index, count), y)

    private fun keep(text: String, y: Float) {
        // A line is on the page when its baseline falls inside the clip.
        if (y + dy >= clip.top && y + dy <= clip.bottom && text.isNotBlank()) texts += text.trimEnd()
    }
}
