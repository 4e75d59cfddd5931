/*
 * Hashes data with SHA-256 and renders digests either as URL-safe Base64 or as space-separated
 * two-digit lowercase hex.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import java.util.Base64

val SHA256: MessageDigest by CloningMessageDigest("SHA-256")

val SHA512: MessageDigest by CloningMessageDigest("SHA-512")

fun sha256(data: ByteArray): ByteArray = SHA256.digest(data)

/**
 * String bytes are UTF-8; the URL-safe encoder keeps '=' padding.
 */
fun String.sha256base64(): String = Base64.getUrlEncoder().encodeToString(sha256(toByteArray()))

/**
 * Negative bytes print unsigned, e.g. bytes 10 and -1 give "0a ff".
 */
fun fingerprint(bytes: ByteArray): String = bytes.joinToString(" ") { "%02x".format(it) }
