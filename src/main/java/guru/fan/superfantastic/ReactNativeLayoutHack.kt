package guru.fan.superfantastic

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup

// Measures and lays out all children by hand on every frame, then notifies global layout listeners.
fun ViewGroup.applyHackyLayoutFix() {
  // The callback re-posts itself at the end of every frame and never stops, so it keeps running
  // for as long as the process lives.
  Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
    override fun doFrame(p0: Long) {
      for (i in 0 until childCount) {
        val child = getChildAt(i)
        // Each child is forced to exactly this group's measured size and placed at the origin.
        child.measure(
          View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
        )
        child.layout(0, 0, child.measuredWidth, child.measuredHeight)

      }
      viewTreeObserver.dispatchOnGlobalLayout()
      Choreographer.getInstance().postFrameCallback(this)
    }
  })
}
