/*
 * One HTTP exchange as the tests use it: set headers and timeouts, write the body, then read the
 * status, reply headers, and the body or error body.
 */
package com.solvolia.threeds.widget

interface INdsConnection {
    val headers: Map<String, String>

    fun getResponseCode(): Int

    fun getResponseMessage(): String

    fun setHeaders(value: Map<String, String>)

    fun setConnectTimeout(timeout: Int)

    fun setReadTimeout(timeout: Int)

    fun read(): String?

    fun write(content: ByteArray)

    fun readError(): String?
}
