package com.solvolia.threeds.widget

import java.net.URL

/**
 * Example, not run by the default test command: posts a body the way the 3-D Secure widget does and
 * prints the reply. Arguments: url body [--proxy host:port] [Name:value ...]. See README.
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: url body [--proxy host:port] [Name:value ...]" }
    val rest = args.drop(2).toMutableList()
    // --proxy and the value after it are removed from rest, leaving only Name:value pairs;
    // host:port is split at the colon.
    val proxy = rest.indexOf("--proxy").takeIf { it >= 0 }?.let { rest.removeAt(it); rest.removeAt(it).split(":") }
    val factory: INdsConnectionFactory = HttpURLConnectionFactory()
    val connection = if (proxy == null) factory.openConnection(URL(args[0]))
        else factory.openConnection(URL(args[0]), proxy[0], proxy[1].toInt())

    // Only the first colon splits; the value keeps any later colons and is trimmed.
    connection.setHeaders(rest.associate { it.substringBefore(":") to it.substringAfter(":").trim() })
    connection.setConnectTimeout(10_000)
    connection.setReadTimeout(10_000)
    connection.write(args[1].toByteArray())
    val code = connection.getResponseCode()
    println("$code ${connection.getResponseMessage()}")
    connection.headers.forEach { (name, value) -> println("$name: $value") }
    println()
    println(if (code >= 400) connection.readError() else connection.read())
}
