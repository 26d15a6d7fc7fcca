package guru.fan.superfantastic.pdf

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Example, not run by the default test command: does the React Native host's part for one PdfView,
 * with props from system properties (uri required; startPage, endPage, quality optional). See README.
 */
@RunWith(RobolectricTestRunner::class)
class PdfViewExample {
    @Test
    fun run() {
        val host = PdfHost()
        // A missing uri fails here, before any view is made.
        val props = mutableListOf<Any?>("uri", System.getProperty("uri") ?: error("-Duri=<path, file:// URI or http(s) URL> is required"))
        System.getProperty("startPage")?.let { props.addAll(listOf("startPage", it.toInt())) }
        System.getProperty("endPage")?.let { props.addAll(listOf("endPage", it.toInt())) }
        // quality is passed as a Double, startPage and endPage as Int.
        System.getProperty("quality")?.let { props.addAll(listOf("quality", it.toDouble())) }

        val view = host.create(*props.toTypedArray())
        host.idle(view)
        view.shownBitmaps().forEachIndexed { index, bitmap -> println("page view $index: ${bitmap.width}x${bitmap.height}") }
        println("progress bar hidden: ${view.progressBarHidden()}")
        // Dropping the view cancels its queued tasks.
        host.manager.onDropViewInstance(view)
    }
}
