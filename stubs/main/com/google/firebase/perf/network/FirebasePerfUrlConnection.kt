// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection, which no registry here
// serves. A monitoring service is not rebuilt: connections and streams are handed on unmonitored.
package com.google.firebase.perf.network

import java.io.InputStream
import java.net.URL

object FirebasePerfUrlConnection {
    @JvmStatic
    fun instrument(connection: Any): Any = connection

    @JvmStatic
    fun openStream(url: URL): InputStream = url.openStream()
}
