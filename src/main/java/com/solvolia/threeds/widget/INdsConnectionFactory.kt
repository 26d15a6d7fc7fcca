/*
 * Opens a connection to a URL, either directly or through a proxy.
 */
package com.solvolia.threeds.widget

import java.net.URL

interface INdsConnectionFactory {
    fun openConnection(url: URL): INdsConnection

    fun openConnection(url: URL, proxyHost: String, proxyPort: Int): INdsConnection
}
