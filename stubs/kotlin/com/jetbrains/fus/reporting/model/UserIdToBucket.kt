// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.model), which is not to be used.
package com.jetbrains.fus.reporting.model

import java.security.MessageDigest

/** Puts a device into one of 256 buckets (0..255), always the same one for the same id. */
fun userIdToBucket(userId: String): Int =
  MessageDigest.getInstance("SHA-256").digest(userId.toByteArray(Charsets.UTF_8))[0].toInt() and 0xFF
