/*
 * Reads, writes and removes string values in the user Java Preferences tree under a "jetbrains"
 * root node, mapping dotted paths to nested child nodes. The encoded variants always use one fixed
 * internal path. Before storing, the encoded write masks the value bytes with a repeating key and
 * Base64-encodes them. Key names for a user id and an id token are exposed for callers.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

object JavaPreferences {

  /**
   * Fixed node path built by concatenating the pieces, shared by the encoded write and remove.
   */
  private val path: String = sequenceOf("j", "e", "t", "pr", "o", "file").flatMap { it.asSequence() }.joinToString(separator = "")
  /**
   * Repeating mask bytes; as a Sequence, every elementAt and count call walks it again.
   */
  private val bytes: Sequence<Byte> = sequenceOf("The", " ", "Drive", " ", "to", " ", "Develop.").flatMap { it.toByteArray().asSequence() }

  val userIdKeyName: String = StringBuilder().append("user").append("id").toString()
  val idTokenKeyName: String = StringBuilder().append("id").append("to").append("k").append("en").toString()

  /**
   * Any exception from put or flush is swallowed, so a failed write is silent, unlike read and
   * remove.
   */
  fun write(path: String, key: String?, value: String?) {
    try {
      node(path).apply {
        put(key, value)
        flush()
      }
    }
    catch (e: Exception) {
      // ignore
    }
  }

  fun read(path: String, key: String?): String? {
    return node(path).get(key, null)
  }

  fun remove(path: String, key: String?) {
    node(path).apply {
      remove(key)
      flush()
    }
  }

  /**
   * Each dot-separated token becomes a lower-cased child node, so "a.B" resolves to jetbrains/a/b;
   * StringTokenizer skips empty tokens, so "a..b" gives the same nodes as "a.b".
   */
  private fun node(path: String): Preferences {
    var prefs = Preferences.userRoot().node("jetbrains")
    val toolbars = StringTokenizer(path, ".")
    while (toolbars.hasMoreTokens()) {
      val token = toolbars.nextToken()
      prefs = prefs.node(token.lowercase(Locale.ROOT))
    }
    return prefs
  }

  fun removeEncodedJavaPreference(key: String?) {
    remove(path, key)
  }

  // XORs the UTF-8 value with a fixed repeating key and stores it Base64-encoded
  fun writeEncodedJavaPreference(key: String?, value: String) {
    val x = value.toByteArray()
    // The mask index wraps with modulo, so values longer than the mask reuse it from its first
    // byte.
    for (i in 0 until x.size) {
      x[i] = x[i].xor(bytes.elementAt(i % bytes.count()))
    }
    val b64 = Base64.getEncoder().encode(x)
    write(path, key, String(b64))
  }

}
