/*
 * Tests HttpURLConnectionFactory against an in-process HTTP server on a free loopback port. /pay
 * records the method, path, Token header and body of each request, then answers 200 "paid" with a
 * Token header. /missing answers 404 with a body. Each test opens a connection, posts through the
 * shared helper, and checks the status, reply header, and body or error body. The proxy test also
 * checks that the request line carries the full target URL.
 */
package com.solvolia.threeds.widget

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpURLConnectionFactoryTest {
    /**
     * Port 0 lets the system pick a free port, and the tests read it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val seen = mutableListOf<String?>()
    private val factory: INdsConnectionFactory = HttpURLConnectionFactory()

    init {
        server.createContext("/pay") { exchange ->
            seen += listOf(exchange.requestMethod, exchange.requestURI.toString(),
                exchange.requestHeaders.getFirst("Token"), exchange.requestBody.readBytes().decodeToString())
            exchange.responseHeaders.add("Token", "reply")
            // The declared length 4 matches the bytes of "paid".
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write("paid".toByteArray()) }
        }
        server.createContext("/missing") { exchange ->
            exchange.sendResponseHeaders(404, 12)
            exchange.responseBody.use { it.write("no such card".toByteArray()) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun post(connection: INdsConnection, body: String) = connection.apply {
        setHeaders(mapOf("Token" to "request"))
        setConnectTimeout(5000)
        setReadTimeout(5000)
        write(body.toByteArray())
    }

    @Test
    fun postSendsHeadersAndBodyAndGivesTheReply() {
        val connection = post(factory.openConnection(URL("http://127.0.0.1:${server.address.port}/pay")), "{\"amount\":1}")

        assertEquals(200, connection.getResponseCode())
        assertEquals("OK", connection.getResponseMessage())
        assertEquals("reply", connection.headers["Token"])
        assertEquals("paid", connection.read())
        assertEquals(listOf("POST", "/pay", "request", "{\"amount\":1}"), seen)
    }

    @Test
    fun failureStatusGivesTheErrorBody() {
        val connection = post(factory.openConnection(URL("http://127.0.0.1:${server.address.port}/missing")), "")

        assertEquals(404, connection.getResponseCode())
        assertEquals("no such card", connection.readError())
    }

    @Test
    fun proxyGetsTheRequestForTheOriginalUrl() {
        // The local server acts as the proxy, so it receives the absolute URL, and requestURI
        // records the whole address rather than just the path.
        val connection = post(factory.openConnection(URL("http://acs.example/pay"), "127.0.0.1", server.address.port), "x")

        assertEquals("paid", connection.read())
        assertEquals("http://acs.example/pay", seen[1])
    }
}
