/*
 * Opens HTTP connections, either direct or through an HTTP proxy, wraps each one in Firebase
 * Performance instrumentation, and adapts it to INdsConnection. Both openConnection overloads pass
 * through createNdsConnection, which sets the method to POST and enables input and output before
 * returning an NdsConnection. Callers set headers and timeouts first, because HttpURLConnection
 * rejects request properties once it is connected. They then write the body and read either the
 * response stream or the error stream.
 */
package com.solvolia.threeds.widget

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection

class HttpURLConnectionFactory : INdsConnectionFactory {
    override fun openConnection(url: URL): INdsConnection {
        val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
        return createNdsConnection(connection)
    }

    override fun openConnection(url: URL, proxyHost: String, proxyPort: Int): INdsConnection {
        // InetSocketAddress tries to resolve proxyHost here, and it throws
        // IllegalArgumentException for a port outside 0 to 65535.
        val connection =  FirebasePerfUrlConnection.instrument(url.openConnection(
                Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, proxyPort)
                )
        )) as URLConnection
        return createNdsConnection(connection)
    }

    private fun createNdsConnection(connection: URLConnection): INdsConnection {
        (connection as HttpURLConnection).requestMethod = "POST"
        connection.doInput = true
        connection.doOutput = true
        return NdsConnection(connection)
    }

    class NdsConnection(private val mConnection: HttpURLConnection) : INdsConnection {
        override fun getResponseCode(): Int {
            return mConnection.responseCode
        }

        override fun getResponseMessage(): String {
            return mConnection.responseMessage
        }

        /**
         * Walks header indexes until getHeaderField returns null, skipping fields without a name
         * such as the status line at index 0. Repeated header names keep only the last value.
         */
        override val headers: Map<String, String>
            get() {
                val result = LinkedHashMap<String, String>()
                var i = 0
                var key = mConnection.getHeaderFieldKey(i)
                var value = mConnection.getHeaderField(i)
                while (value != null) {
                    if (key != null) result[key] = value
                    i++
                    key = mConnection.getHeaderFieldKey(i)
                    value = mConnection.getHeaderField(i)
                }
                return result
            }

        override fun setHeaders(value: Map<String, String>) {
            for ((name, headerValue) in value) {
                mConnection.setRequestProperty(name, headerValue)
            }
        }

        override fun setConnectTimeout(timeout: Int) {
            mConnection.connectTimeout = timeout
        }

        override fun setReadTimeout(timeout: Int) {
            mConnection.readTimeout = timeout
        }

        override fun read(): String? {
            // HttpURLConnection throws from inputStream for status codes of 400 and above, so
            // callers use readError for those responses.
            return readStream(mConnection.inputStream)
        }

        override fun write(content: ByteArray) {
            // Getting the output stream connects, so call write only once, after setHeaders and
            // the timeouts.
            val outputStream = DataOutputStream(mConnection.outputStream)
            try {
                outputStream.write(content)
                outputStream.flush()
            } finally {
                outputStream.close()
            }
        }

        override fun readError(): String? {
            // errorStream is null when there is no error body, and readError then returns null.
            return readStream(mConnection.errorStream)
        }

        private fun readStream(stream: InputStream?): String? {
            var result: String? = null
            if (stream != null) {
                // InputStreamReader decodes with the platform default charset.
                val br = BufferedReader(InputStreamReader(stream))
                try {
                    val sb = StringBuilder()
                    var line: String? = br.readLine()
                    // readLine strips line terminators, so a multi-line body comes back joined
                    // with no separators. A present but empty stream gives "" rather than null.
                    while (line != null) {
                        sb.append(line)
                        line = br.readLine()
                    }
                    result = sb.toString()
                } finally {
                    br.close()
                }
            }
            return result
        }
    }

}
