/*
 * Verifies downloaded files by exact size and by SHA-256 or SHA-512 checksums, reporting failures
 * through errorResult. verifyChecksums maps each declared algorithm to a digest and hashes the
 * whole file with calcFileHash for every supported entry. It compares the hex results ignoring
 * case. Unsupported algorithms are logged and skipped, but at least one checksum must be checked.
 */
@file:JvmName("ApplicationPackageVerifierKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.util.SHA256
import com.jetbrains.toolbox.util.SHA512
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
  if (!file.isFile) {
    errorResult("Unable to open file: $file")
  }
  // Reads the file in 1 MiB chunks (1024 × 1024 bytes).
  val buff = ByteArray(1048576)
  FileInputStream(file).use { input ->
    while (true) {
      val off = input.read(buff)
      // read returns -1 at end of stream; a zero count also stops the loop.
      if (off <= 0) {
        break
      }
      hashAlgorithm.update(buff, 0, off)
    }
  }
  return hashAlgorithm.digest().toHex()
}

private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
  val actualChecksum = calcFileHash(file, hashAlgorithm)
  if (!expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
    errorResult("Wrong checksum for $file expect $expectedChecksum got $actualChecksum")
  }
  Logger.info("Correct checksum for $file expect $expectedChecksum got $actualChecksum")
}

internal fun RemoteSignatureItem.verifyChecksums(file: File) {
  var checked = false
  // Every supported checksum must match, and the file is read again for each one.
  for (checksum in checksums) {
    val alg = when (checksum.alg) {
      "sha-256" -> SHA256
      "sha-512" -> SHA512
      else -> null
    }
    if (alg == null) {
      Logger.warn("Hash ${checksum.alg} is not supported")
      continue
    }
    verifyChecksum(file, alg, checksum.value)
    checked = true
  }
  if (!checked) {
    errorResult("No supported checksums provided for the package")
  }
}

internal fun RemoteSignatureItem.verifyFileSize(file: File) {
  val actualSize = file.length()
  // The size must match exactly, byte for byte.
  val result = actualSize == downloadSize
  if (!result) {
    errorResult("Downloaded file size mismatch. Expected: $downloadSize actual: $actualSize")
  }
}
