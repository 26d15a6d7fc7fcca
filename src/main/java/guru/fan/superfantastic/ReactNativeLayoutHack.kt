package guru.fan.superfantastic

import android.view.View
import android.view.ViewGroup

// Measures and lays out all children by hand on every frame, then notifies global layout listeners.
fun ViewGroup.applyHackyLayoutFix() {
  // The callback re-posts itself on every animation frame while this group is attached to a
  // window. While it is detached, the callback waits in the group's own queue until it is attached
  // again, so a dropped group is not kept alive.
  postOnAnimation(object : Runnable {
    override fun run() {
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
      postOnAnimation(this)
    }
  })
}
