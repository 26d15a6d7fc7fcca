/*
 * Registers the PDF view with React Native. It supplies no native modules and one PdfViewManager,
 * created anew on each createViewManagers call.
 */
package guru.fan.superfantastic.pdf

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.Collections

class PdfViewPackage: ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return Collections.emptyList();
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return mutableListOf(
      PdfViewManager()
    );
  }
}
