// Stand-in for the maker's com.jetbrains.keychain, which is not to be used: where the app keeps its secrets.
// The system keychains it would pick (KWallet, libsecret, the macOS keychain, the Windows credential store)
// are outside programs and are not rebuilt here: every system gets the file-based Fallback under the app's data
// directory, readable by its owner only.
package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

interface KeychainBackend {
  /** As FusEnums.KeychainBackend names it: "KWallet", "LibSecret" or "Fallback". */
  val name: String

  fun getPassword(service: String, account: String): String?

  /** An empty [password] removes the entry. */
  fun setPassword(service: String, account: String, password: String)
}

/**
 * The backend for this system. [preferred] names the one chosen before (Storage.preferredKeychain); only
 * "Fallback" is had here, so another name is logged and the Fallback used.
 */
fun selectBackend(dataDir: File, preferred: String?): KeychainBackend {
  if (preferred != null && preferred != FallbackKeychainBackend.NAME) {
    Logger.warn("Keychain backend $preferred is not available, using ${FallbackKeychainBackend.NAME}")
  }
  return FallbackKeychainBackend(File(dataDir, "keychain.json"))
}

/** Secrets in one JSON file: {"service\naccount": "password"}. */
private class FallbackKeychainBackend(private val file: File) : KeychainBackend {
  companion object {
    const val NAME = "Fallback"
    private val format = MapSerializer(String.serializer(), String.serializer())
  }

  override val name = NAME

  @Synchronized
  override fun getPassword(service: String, account: String): String? = read()["$service\n$account"]

  @Synchronized
  override fun setPassword(service: String, account: String, password: String) {
    val entries = read().toMutableMap()
    if (password.isEmpty()) entries.remove("$service\n$account") else entries["$service\n$account"] = password
    write(entries)
  }

  private fun read(): Map<String, String> =
    if (file.isFile) Json.decodeFromString(format, file.readText()) else emptyMap()

  private fun write(entries: Map<String, String>) {
    file.parentFile.mkdirs()
    val temp = File(file.parentFile, "${file.name}.tmp")
    temp.delete()
    temp.createNewFile()
    // owner only, where the file system has POSIX permissions
    runCatching { Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------")) }
    temp.writeText(Json.encodeToString(format, entries))
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}
