@file:JvmName("ApplicationManagerModelLocalEntryModelKt")

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.div
import java.io.File

fun ApplicationManagerModelLocalEntryModel.getLogsDirectory(): File? {
  val dataLocation = settingsModel.intellij?.dataLocation
  // A null or empty data location means the default location, whose logs directory comes from the
  // feed's platform info and may itself be null.
  return if (dataLocation.isNullOrEmpty()) {
    feedItem.intelliJPlatform?.defaultLogsDirectory
  } else {
    // A custom data location keeps its logs under "system/log" beneath that directory.
    File(dataLocation).div("system").div("log")
  }
}

/**
 * IntelliJ-platform tools keep their credentials in the OS safe storage.
 */
val ApplicationManagerModelLocalEntryModel.isRequiringSafeStorage: Boolean
  get() = feedItem.intelliJPlatform != null

/**
 * Tools inherit the app's environment, so they ignore safe storage issues when it sets
 * ignore_secure_storage_setup=true.
 */
val ApplicationManagerModelLocalEntryModel.isIgnoringSafeStorage: Boolean
  get() = System.getenv("ignore_secure_storage_setup") == "true"
