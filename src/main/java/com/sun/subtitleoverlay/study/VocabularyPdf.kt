/*
 * Renders saved vocabulary items into a multi-page PDF written to the given stream. Nested helpers
 * share the current page, the page counter and the vertical cursor y. writeText wraps text with
 * StaticLayout and draws it line by line, opening a new page whenever a line would cross the
 * bottom limit. finishPage stamps a numbered footer before closing a page. Output is a title and
 * count, then each word with its dictionary form, its meanings looked up by normalized word, and
 * its source sentence; the document is closed even when writing fails.
 */
package com.sun.subtitleoverlay.study

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.sun.subtitleoverlay.customer.StudyVocabularyItem
import java.io.OutputStream

object VocabularyPdf {
    fun write(
        words: List<StudyVocabularyItem>,
        meanings: Map<String, List<String>>,
        output: OutputStream
    ) {
        // Empty input is rejected before any document is created.
        require(words.isNotEmpty()) { "Save at least one word or expression first." }
        val document = PdfDocument()
        val pageWidth = 595
        val pageHeight = 842
        val margin = 42f
        // Text stops at 842 - 42 = 800, so the bottom margin matches the top one.
        val maxY = pageHeight - margin
        var pageNumber = 0
        // Stays null until the first writeText, which opens page 1 through ensurePage.
        var page: PdfDocument.Page? = null
        var y = margin
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

        fun startPage(): PdfDocument.Page {
            val number = ++pageNumber
            val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, number).create()
            val nextPage = document.startPage(info)
            y = margin
            return nextPage
        }

        // Draws the footer at pageHeight - 22, below maxY, using the shared paint, so callers must
        // restore the text style afterwards.
        fun finishPage(targetPage: PdfDocument.Page) {
            paint.textSize = 10f
            paint.color = Color.DKGRAY
            paint.typeface = Typeface.DEFAULT
            targetPage.canvas.drawText(
                "Subtitle Companion · $pageNumber",
                margin,
                pageHeight - 22f,
                paint
            )
            document.finishPage(targetPage)
        }

        fun ensurePage() {
            if (page == null) {
                page = startPage()
            }
        }

        fun writeText(text: String, size: Float = 12f, bold: Boolean = false) {
            ensurePage()
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            paint.color = Color.rgb(23, 32, 51)
            // Wrap width is 595 - 2 * 42 = 511.
            val width = (pageWidth - margin * 2).toInt()
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(3f, 1f)
                .build()
            // Each line is placed on its own, so a long paragraph can continue on the next page.
            for (i in 0 until layout.lineCount) {
                val lineTop = layout.getLineTop(i)
                val lineHeight = layout.getLineBottom(i) - lineTop
                if (y + lineHeight > maxY) {
                    finishPage(page!!)
                    page = startPage()
                    // The footer just restyled the shared paint, which the layout draws with, so
                    // the text style is set again.
                    paint.textSize = size
                    paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    paint.color = Color.rgb(23, 32, 51)
                }
                val active = page!!
                active.canvas.save()
                // Clips to this line's band and shifts the layout so that line i lands at y; the
                // rest of the layout is drawn but clipped away.
                active.canvas.clipRect(margin, y, pageWidth - margin, y + lineHeight)
                active.canvas.translate(margin, y - lineTop)
                layout.draw(active.canvas)
                active.canvas.restore()
                y += lineHeight
            }
        }

        try {
            writeText("Saved words & expressions", 23f, true)
            writeText("${words.size} saved", 10f)
            words.forEach { item ->
                y += 18f
                // Starts a fresh page when less than 60 units remain, keeping a word heading off
                // the very bottom; page is non-null because the title was already written.
                if (y + 60f > maxY) {
                    finishPage(page!!)
                    page = startPage()
                }
                writeText(item.displayWord, 17f, true)
                // The dictionary form is printed only when it differs from the displayed word,
                // ignoring case.
                if (!item.displayWord.equals(item.normalizedWord, ignoreCase = true)) {
                    writeText("Dictionary form: ${item.normalizedWord}", 10f)
                }
                val lines = meanings[item.normalizedWord] ?: emptyList()
                lines.forEach { writeText(it) }
                if (item.sourceSentence.isNotBlank()) {
                    y += 6f
                    writeText("Source: ${item.sourceSentence}", 11f)
                }
            }
            // Closes the last open page, which the title guarantees exists.
            finishPage(page!!)
            document.writeTo(output)
        } finally {
            document.close()
        }
    }
}
