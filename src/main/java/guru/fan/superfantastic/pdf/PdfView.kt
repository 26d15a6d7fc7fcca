/*
 * Shows a PDF as a vertical stack of page images inside a pinch-zoom container, driven by a queue
 * of tasks. Callers enqueue Task values with addTask and start them with runTasks, which works
 * through the queue in order on a coroutine and shows a spinner while it runs. LoadPdf turns a
 * remote URL, file URI or plain path into a local File. RenderBitmaps turns every page into a
 * bitmap at the current quality and shares the result with other instances through a companion
 * cache. The setter tasks only change fields, so they affect only the render or view tasks queued
 * after them.
 */
package guru.fan.superfantastic.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomLayout
import guru.fan.superfantastic.applyHackyLayoutFix
import guru.fan.superfantastic.isEmpty
import guru.fan.superfantastic.md5
import guru.fan.superfantastic.uiThread
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Collections
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfView(context: Context): FrameLayout(context) {

    /**
     * Each entry reads the state left by the entries before it, so order matters: LoadPdf, then
     * SetBitmapQuality, then RenderBitmaps, then the page range, then CreateViews.
     */
    sealed class Task {
        data class LoadPdf(val uri: String): Task()
        object RenderBitmaps: Task()
        data class SetStartPage(val startPage: Int): Task()
        data class SetEndPage(val endPage: Int?): Task()
        object CreateViews: Task()
        data class SetBitmapQuality(val quality: Float): Task()
    }

    companion object {
        /**
         * Upper limit, in pixels, for the longer side of each page bitmap.
         */
        private const val BITMAP_MAX_RESOLUTION = 2000

        /**
         * Held in the companion, so every PdfView in the process shares the rendered pages of a
         * file.
         */
        private val bitmapCache = LimitedBitmapCache()
    }

    data class BitmapCacheKey(val filePath: String, val quality: Float)

    private val pagesContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
    }

    /**
     * The container can zoom from 1x to 10x, and each layout change picks the transform again in
     * updateZoomViewTransform.
     */
    private val zoomLayout = ZoomLayout(context).apply {
        setMinZoom(1F, ZoomApi.TYPE_ZOOM)
        setMaxZoom(10F, ZoomApi.TYPE_REAL_ZOOM)
        setOverPinchable(false)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(pagesContainer)
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateZoomViewTransform()
        }
    }

    private val progressBar = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        visibility = View.INVISIBLE
        addView(ProgressBar(context).apply {
            isIndeterminate = true
        })
    }

    /**
     * Callers add to this list while the background coroutine removes from it, hence the
     * synchronized wrapper.
     */
    private val tasks: MutableList<Task> = Collections.synchronizedList(ArrayList())
    internal var runningTasks = false
    private var taskJob: Job? = null

    private var pdfFile: File? = null
    private var pageBitmaps: List<Bitmap> = emptyList()
    /**
     * Multiplier on the page size reported by PdfRenderer, so 2f doubles both bitmap dimensions
     * before the resolution cap applies.
     */
    private var bitmapQuality = 1f

    private var startPage = 0
    /**
     * Null means the range ends at the last page.
     */
    private var endPage: Int? = null

    init {
        addView(progressBar)
        addView(zoomLayout)
        applyHackyLayoutFix()
    }

    fun addTask(task: Task) {
        tasks.add(task)
    }

    fun runTasks() {
        // Prevents a second job from draining the same task list at the same time. Tasks added
        // while a run is in progress are picked up by the current loop, or by the run that its
        // cleanup starts.
        if (runningTasks) {
            return
        }

        runningTasks = true

        setProgressBarVisibility(true)
        // A task that throws stops the loop with the remaining tasks still queued; the cleanup
        // below then finds them and starts a new run.
        taskJob = GlobalScope.launch {
            try {
                runTasksInternal()
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // cleanup
            uiThread {
                runningTasks = false
                setProgressBarVisibility(false)
                if (tasks.isNotEmpty()) runTasks()
            }
        }
    }

    fun cancelTasks() {
        taskJob?.cancel()
        tasks.clear()
        runningTasks = false
        setProgressBarVisibility(false)
    }

    internal suspend fun runTasksInternal() {
        while (tasks.isNotEmpty()) {
            // Taking from index 0 keeps the tasks in the order they were added.
            val task = tasks.removeAt(0)
            when(task) {
                is Task.LoadPdf -> {
                    pdfFile = loadPdfFile(task.uri)
                }
                is Task.RenderBitmaps -> {
                    // A LoadPdf task must have run earlier, in this run or a previous one.
                    val pdfFile = pdfFile ?: throw Error("PDF file not loaded")
                    // The key covers both path and quality, so rendering the same file at 1f and
                    // at 2f makes two separate cache entries.
                    val cacheKey = BitmapCacheKey(pdfFile.absolutePath, bitmapQuality).hashCode()
                    var result = bitmapCache.get(cacheKey)
                    if (result == null) {
                        result = renderPageBitmaps(pdfFile).also {
                            bitmapCache.add(cacheKey, it)
                        }
                    }
                    pageBitmaps = result
                }
                is Task.SetBitmapQuality -> {
                    bitmapQuality = task.quality
                }
                is Task.SetStartPage -> {
                    startPage = task.startPage
                }
                is Task.SetEndPage -> {
                    endPage = task.endPage
                }
                is Task.CreateViews -> {
                    // createPageViews reads pageBitmaps, startPage and endPage only when this
                    // block runs, not when the task was dequeued.
                    uiThread { createPageViews() }
                }
            }
        }
    }

    internal fun setProgressBarVisibility(isVisible: Boolean) {
        progressBar.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    internal suspend fun loadPdfFile(uriString: String): File {
        return withContext(Dispatchers.IO) {
            val uri = Uri.parse(uriString)

            // http and https URLs are downloaded; any other scheme that is not empty is rejected
            // unless it is "file". A string with no scheme is used as a path as it stands.
            if (uri.scheme == "https" || uri.scheme == "http") {
                // Download pdf if this a remote url
                File("${context.cacheDir}/pdf-download-${uriString.md5()}.pdf").apply {
                    // A cached download is reused whenever the file exists, keyed by the URL's
                    // md5. The copy goes to a .part file first, so a failed copy is not reused.
                    if (!isFile) {
                        val partFile = File("$path.part")
                        FirebasePerfUrlConnection.openStream(URL(uriString)).use { input ->
                            FileOutputStream(partFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        partFile.renameTo(this)
                    }
                }
            } else if (uri.scheme != "file" && !isEmpty(uri.scheme)) {
                throw Error("Unsupported URI: $uriString")
            } else {
                File(if (uri.scheme == "file") uri.path ?: uriString else uriString)
            }
        }
    }

    internal suspend fun renderPageBitmaps(file: File): List<Bitmap> {
        return withContext(Dispatchers.IO) {
            // The descriptor is closed by use when rendering finishes or fails.
            val fd = context.contentResolver.openFileDescriptor(Uri.fromFile(file), "r")!!
            fd.use {
                val pdfRenderer = PdfRenderer(fd)
                // Bitmaps are kept for every page, whatever page range is shown later.
                val result = List(pdfRenderer.pageCount) { index ->
                    val page = pdfRenderer.openPage(index)
                    val width = page.width * bitmapQuality
                    val height = page.height * bitmapQuality
                    // For example, a 612x792 page at quality 4 is 2448x3168; the scale is
                    // 2000/3168 ≈ 0.631, which gives a 1545x2000 bitmap. At quality 1 the scale
                    // would be above 1, so it is capped at 1 and the bitmap is 612x792.
                    val renderingScale = min(BITMAP_MAX_RESOLUTION / max(width, height), 1f)
                    Bitmap.createBitmap(
                        (width * renderingScale).roundToInt(),
                        (height * renderingScale).roundToInt(),
                        Bitmap.Config.ARGB_8888
                    ).also {
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // before the next is opened.
                        page.close()
                    }
                }
                pdfRenderer.close()

                result
            }
        }
    }

    internal fun createPageViews() {
        // With nothing rendered, any page views already shown stay in place.
        if (pageBitmaps.isEmpty()) {
            return
        }
        // For example, with 5 pages, startPage 2 and endPage null, maxIndex is 4 and subList(2, 5)
        // shows pages 2 to 4. An endPage of 10 is clamped to 4.
        val maxIndex = pageBitmaps.size - 1
        val safeStartPage = min(startPage, maxIndex)
        val safeEndPage = min(endPage ?: maxIndex, maxIndex)
        val pagesSubList = pageBitmaps.subList(safeStartPage, safeEndPage + 1)
        // Clearing first means each CreateViews replaces the earlier pages instead of adding to
        // them.
        pagesContainer.removeAllViews()
        pagesSubList
            .mapIndexed { index, bitmap -> createImageView(index, bitmap) }
            .forEach {
                pagesContainer.addView(it)
            }
    }

    private fun createImageView(index: Int, bitmap: Bitmap): ImageView {
        return ImageView(context).apply {
            setImageBitmap(bitmap)
            setBackgroundColor(Color.WHITE)
            adjustViewBounds = true
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // The index counts from the first page shown, so only that page has no gap above
                // it and every later page gets a 20 px top margin.
                if (index != 0)
                    topMargin = 20
            }
        }
    }

    private fun updateZoomViewTransform() {
        // A container taller than it is wide is cropped to fill the width and aligned to the top.
        // Otherwise the whole content is fitted inside the view.
        if (pagesContainer.measuredHeight > pagesContainer.measuredWidth) {
            zoomLayout.setTransformation(ZoomApi.TRANSFORMATION_CENTER_CROP, Gravity.TOP)
        } else {
            zoomLayout.setTransformation(ZoomApi.TRANSFORMATION_CENTER_INSIDE)
        }
    }

    private fun debug(msg: String) {
        Log.d("PdfView", msg)
    }

}
