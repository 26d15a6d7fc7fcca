/*
 * Passes React props to a PdfView as queued tasks. Setters only record values, and
 * onAfterUpdateTransaction turns the changed ones into tasks in a fixed order: load, quality,
 * render bitmaps, start page, end page, create views. Render and create are queued on every
 * update, and then all tasks run. A changed null uri throws. The tracked props live on the
 * manager, so every view it serves shares them. Dropping a view cancels its pending tasks.
 */
package guru.fan.superfantastic.pdf

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

import guru.fan.superfantastic.TrackedProp

class PdfViewManager : SimpleViewManager<PdfView>() {
  private val uri = TrackedProp<String?>(null)
  private val startPage = TrackedProp<Int>(1)
  private val endPage = TrackedProp<Int?>(null)
  private val quality = TrackedProp<Float>(1.0f)

  override fun createViewInstance(reactContext: ThemedReactContext): PdfView {
    return PdfView(reactContext)
  }

  override fun onAfterUpdateTransaction(view: PdfView) {
    super.onAfterUpdateTransaction(view)

    uri.useChanged { uri -> view.addTask(PdfView.Task.LoadPdf(uri ?: throw Error("No uri provided"))) }
    quality.useChanged { quality -> view.addTask(PdfView.Task.SetBitmapQuality(quality)) }
    view.addTask(PdfView.Task.RenderBitmaps)
    startPage.useChanged { startPage -> view.addTask(PdfView.Task.SetStartPage(startPage)) }
    endPage.useChanged { endPage -> view.addTask(PdfView.Task.SetEndPage(endPage)) }
    view.addTask(PdfView.Task.CreateViews)
    view.runTasks()
  }

  override fun onDropViewInstance(view: PdfView) {
    super.onDropViewInstance(view)
    view.cancelTasks()
  }

  @ReactProp(name = "uri")
  fun setUri(view: PdfView, uri: String?) {
    this.uri.set(uri)
  }

  @ReactProp(name = "startPage", defaultInt = 0)
  fun setStartPage(view: PdfView, page: Int) {
    startPage.set(page)
  }

  @ReactProp(name = "endPage")
  fun setEndPage(view: PdfView, endPage: Int?) {
    this.endPage.set(endPage)
  }

  @ReactProp(name = "quality", defaultFloat = 1.0f)
  fun setQuality(view: PdfView, quality: Float) {
    this.quality.set(quality)
  }

  override fun getName(): String {
    return "PdfView"
  }
}
