/*
 * md5 hashes UTF-8 bytes into 32 lowercase hex digits, padded with zeros because BigInteger drops
 * leading zeros. isEmpty treats null and "" alike. uiThread runs a block on the main dispatcher.
 */
package guru.fan.superfantastic

import java.math.BigInteger
import java.security.MessageDigest

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun String.md5(): String {
  val digest = MessageDigest.getInstance("MD5");
  val bytes = this.toByteArray(charset = Charsets.UTF_8);
  val resBytes = digest.digest(bytes);
  val resString = BigInteger(1, resBytes).toString(16);
  return resString.padStart(32, '0');
}

fun isEmpty(text: String?): Boolean {
  return text == "" || text == null
}

suspend fun uiThread(block: suspend CoroutineScope.() -> Unit) =
  withContext(Dispatchers.Main, block)
