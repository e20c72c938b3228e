/*
 * STAND-IN: the host (Robolectric) has no pdfium, the native PDF renderer that PdfRenderer works
 * through on a device. This shadow of its hidden PdfProcessor lets the app's own PdfRenderer code
 * run in tests: it reads the page count and each page's size from the document itself and
 * "renders" by leaving the caller's bitmap as it is. Tests that open PDFs name it in @Config.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class PdfProcessorStandIn {
    /** Each page's width and height in points, in document order. */
    private var pages: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // ISO-8859-1 keeps every byte, so the document's dictionaries read as text.
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("Not a PDF document")
        pages = Regex("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*[-\\d.]+\\s+[-\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)\\s*]")
            .findAll(text).map { it.groupValues[1].toDouble().toInt() to it.groupValues[2].toDouble().toInt() }.toList()
    }

    @Implementation fun getNumPages(): Int = pages.size
    @Implementation fun getPageWidth(index: Int): Int = pages[index].first
    @Implementation fun getPageHeight(index: Int): Int = pages[index].second
    @Implementation fun retainPage(index: Int) = Unit
    @Implementation fun releasePage(index: Int) = Unit
    @Implementation fun ensurePdfDestroyed() = Unit

    @Implementation
    fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) = Unit
}
