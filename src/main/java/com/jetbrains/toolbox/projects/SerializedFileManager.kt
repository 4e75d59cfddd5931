package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

/**
 * Keeps one value as JSON in [file], such as a project source's last list, so it is there at once
 * on the next start.
 */
class SerializedFileManager<T>(private val file: File, private val serializer: KSerializer<T>) {
  /**
   * The saved value, or null when the file is missing or can't be read.
   */
  val fromFile: T?
    get() = try {
      // A missing file gives null with no warning; unreadable or malformed JSON is logged and also
      // gives null.
      if (file.exists()) jsonx.decodeFromString(serializer, file.readText()) else null
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to read $file")
      null
    }

  /**
   * Replaces the whole file content; any failure is only logged, so the caller never sees an
   * exception.
   */
  fun saveToFile(value: T) {
    try {
      file.writeText(jsonx.encodeToString(serializer, value))
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to save $file")
    }
  }
}
