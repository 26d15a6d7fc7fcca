/*
 * Drives PdfView through PdfHost under Robolectric, using PDFs written by PDFBox so each page's
 * size in points is known. Most tests create a view, idle the main looper until its tasks end,
 * then check the shown bitmap sizes, the progress bar and running tasks. Other tests cover the
 * download cache, prop changes and dropping a view, per-frame layout, bad URIs, the bitmap cache
 * and md5.
 */
package guru.fan.superfantastic.pdf

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.sun.net.httpserver.HttpServer
import guru.fan.superfantastic.md5
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PdfViewTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes one page per width-height pair in points, in order, so each test knows the size every
     * page should show at.
     */
    private fun writePdf(name: String, vararg sizes: Pair<Float, Float>): File = tmp.newFile(name).also { file ->
        PDDocument().use { document ->
            sizes.forEach { (width, height) -> document.addPage(PDPage(PDRectangle(width, height))) }
            document.save(file)
        }
    }

    private fun PdfView.shownSizes() = shownBitmaps().map { "${it.width}x${it.height}" }

    @Test
    fun packageGivesTheManagerThatShowsALocalPageRangeScaledAndCapped() {
        val host = PdfHost()
        assertTrue(host.pdfPackage.createNativeModules(host.reactContext).isEmpty())
        val file = writePdf("range.pdf", 100f to 100f, 600f to 800f, 300f to 200f)

        // Pages are counted from 0 here, so 1 to 2 picks the 600x800 and 300x200 pages and skips
        // the first.
        val view = host.create("uri", Uri.fromFile(file).toString(), "startPage", 1, "endPage", 2, "quality", 4.0)
        host.idle(view)

        // At quality 4.0 the first page would be 2400x3200, yet it shows as 1500x2000, so it is
        // capped. The second page's 1200x800 is the plain fourfold size.
        assertEquals(listOf("1500x2000", "1200x800"), view.shownSizes())
        assertTrue(view.progressBarHidden())
    }

    @Test
    fun httpPdfIsDownloadedOnceIntoTheCacheDirAfterAnInterruptedDownload() {
        val host = PdfHost()
        val pdf = writePdf("served.pdf", 200f to 100f).readBytes()
        var fetches = 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/doc.pdf") { exchange ->
            fetches++
            if (fetches == 1) {
                // The first download breaks off halfway.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.write(pdf, 0, pdf.size / 2)
                exchange.responseBody.flush()
                // Throwing after a partial write ends the exchange, so the client gets a truncated
                // body.
                throw IOException("connection lost")
            }
            exchange.sendResponseHeaders(200, pdf.size.toLong())
            exchange.responseBody.use { it.write(pdf) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/doc.pdf"
            val interrupted = host.create("uri", url)
            host.idle(interrupted)
            // The broken download leaves no page shown, but the view still finishes its tasks and
            // hides the progress bar.
            assertTrue(interrupted.shownBitmaps().isEmpty())
            assertTrue(interrupted.progressBarHidden())
            assertFalse(interrupted.runningTasks)

            repeat(2) {
                val view = host.create("uri", url)
                host.idle(view)
                assertEquals(listOf("200x100"), view.shownSizes())
            }
            assertTrue(File(host.app.cacheDir, "pdf-download-${url.md5()}.pdf").isFile)
            // Three views needed only two fetches: the broken one and one full download, which the
            // third view then read from the cache file.
            assertEquals(2, fetches)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun propChangeShowsTheNewRangeFromCacheAndDropCancelsQueuedTasks() {
        val host = PdfHost()
        val file = writePdf("change.pdf", 100f to 100f, 200f to 200f, 300f to 300f)
        val view = host.create("uri", file.path)
        host.idle(view)
        val rendered = view.shownBitmaps()
        assertEquals(3, rendered.size)

        // endPage 0 comes after the loop that shows endPage 1 has ended, before its cleanup runs.
        host.update(view, "endPage", 1)
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30_000
        // Stepping one task at a time stops the looper as soon as two pages show, leaving the rest
        // of that update's tasks queued.
        while (view.shownBitmaps().size != 2 && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        Thread.sleep(200)
        host.update(view, "endPage", 0)
        host.idle(view)
        // The first render's Bitmap object is shown again, so page 0 comes from the cache rather
        // than a new render.
        assertSame(rendered[0], view.shownBitmaps().single())

        host.update(view, "endPage", 2)
        // Dropping right after the change cancels the queued tasks, so the view keeps its one page
        // and ends with no task running.
        host.manager.onDropViewInstance(view)
        host.idle(view)
        assertEquals(1, view.shownBitmaps().size)
        assertFalse(view.runningTasks)
        assertTrue(view.progressBarHidden())
    }

    @Test
    fun pagesAreLaidOutOncePerFrameOnlyWhileAttached() {
        val host = PdfHost()
        val view = host.create("uri", writePdf("frames.pdf", 100f to 100f, 200f to 200f).path)
        host.idle(view)
        host.update(view, "endPage", 0)
        host.idle(view)

        fun layoutsInThreeFrames(): Int {
            var layouts = 0
            val listener = ViewTreeObserver.OnGlobalLayoutListener { layouts++ }
            view.viewTreeObserver.addOnGlobalLayoutListener(listener)
            // Each idleFor advances the clock by one frame delay, so with the choreographer paused
            // exactly one frame runs.
            repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()) }
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            return layouts
        }
        val content = Robolectric.buildActivity(Activity::class.java).setup().get()
            .findViewById<ViewGroup>(android.R.id.content)!!
        content.addView(view)
        layoutsInThreeFrames() // the first frames also lay out the window
        assertEquals(3, layoutsInThreeFrames())

        content.removeView(view)
        layoutsInThreeFrames() // a callback posted before the view was removed runs once more
        // Once the view is removed, no layout follows, so the frame callback has stopped
        // re-posting itself.
        assertEquals(0, layoutsInThreeFrames())
    }

    @Test
    fun unsupportedSchemeShowsNoPageAndNullUriThrows() {
        val host = PdfHost()
        val view = host.create("uri", "ftp://x")
        host.idle(view)
        assertTrue(view.shownBitmaps().isEmpty())
        assertTrue(view.progressBarHidden())
        assertFalse(view.runningTasks)

        val error = assertThrows(Error::class.java) { host.create("uri", null) }
        assertEquals("No uri provided", error.message)
    }

    @Test
    fun bitmapCacheEvictsOldestFirstAndSkipsEntriesOverTheLimit() {
        val bitmap = Bitmap.createBitmap(2500, 2000, Bitmap.Config.ARGB_8888) // 20 MB
        val cache = LimitedBitmapCache()
        (1..3).forEach { cache.add(it, List(2) { bitmap }) }
        assertNull(cache.get(1))
        assertNotNull(cache.get(2))
        assertNotNull(cache.get(3))

        // Six bitmaps make a 120 MB entry, which is not stored and evicts nothing, so entry 2
        // stays.
        cache.add(4, List(6) { bitmap })
        assertNull(cache.get(4))
        assertNotNull(cache.get(2))
    }

    @Test
    fun md5KeepsLeadingZeros() {
        // The digest begins with two zeros, which a hex conversion without padding would drop.
        assertEquals("00706d8fe26129517595ee9ee454e6c2", "pdf1517".md5())
    }
}
