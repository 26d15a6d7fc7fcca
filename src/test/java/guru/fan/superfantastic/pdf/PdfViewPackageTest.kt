package guru.fan.superfantastic.pdf

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PdfViewPackageTest {
    @Test
    fun packageGivesTheManagerThatCreatesPdfViews() {
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        val reactContext = ReactApplicationContext(app)
        val pdfPackage = PdfViewPackage()
        assertTrue(pdfPackage.createNativeModules(reactContext).isEmpty())
        val manager = pdfPackage.createViewManagers(reactContext).single()
        assertEquals("PdfView", manager.name)

        val view = manager.createView(1, ThemedReactContext(reactContext, app),
            ReactStylesDiffMap(JavaOnlyMap.of("uri", "ftp://x")), null, null)
        assertTrue(view is PdfView)
    }
}
