package guru.fan.superfantastic.pdf

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Does the React Native host's part for PdfViews, under Robolectric. */
class PdfHost {
    val app = RuntimeEnvironment.getApplication()!!
    val reactContext = ReactApplicationContext(app)
    val pdfPackage = PdfViewPackage()
    /**
     * single throws unless the package gives exactly one manager named PdfView.
     */
    val manager = pdfPackage.createViewManagers(reactContext).single { it.name == "PdfView" } as PdfViewManager

    init {
        // applyHackyLayoutFix re-posts its frame callback while a view is attached; paused, frames
        // come only as the looper's clock advances, so idling the looper ends.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Props alternate name and value, as JavaOnlyMap.of takes them.
     */
    fun create(vararg props: Any?): PdfView =
        manager.createView(1, ThemedReactContext(reactContext, app), ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null)

    fun update(view: PdfView, vararg props: Any?) =
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))

    /** Runs the main looper until the view's tasks end, for at most 30 s. */
    fun idle(view: PdfView) {
        val end = System.currentTimeMillis() + 30_000
        // The sleep lets background tasks post to the looper; the loop ends once runningTasks is
        // false, or after 30 s without failing.
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (view.runningTasks && System.currentTimeMillis() < end)
    }
}

fun PdfView.shownBitmaps(): List<Bitmap> {
    // Child 0 is the progress bar; child 1 holds a group with one ImageView per shown page.
    val pages = (getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup
    return (0 until pages.childCount).map { ((pages.getChildAt(it) as ImageView).drawable as BitmapDrawable).bitmap }
}

fun PdfView.progressBarHidden() = getChildAt(0).visibility != View.VISIBLE
