/*
 * Wraps tinylog's file writer so that, before the log file is opened, a file that has outgrown the
 * configured size is compressed into a single-entry zip beside it and then deleted. The check runs
 * once, in the constructor, with the same "size" and "file" properties that are then passed
 * unchanged to the inner writer, which receives every Writer call.
 */
package com.jetbrains.toolbox.entry

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer

internal class FileWithBackupWriter(properties: MutableMap<String, String>): Writer {
  companion object {
    /**
     * Returns true only when the file was archived and deleted; any earlier archive is deleted
     * first, so just one backup is kept.
     */
    fun backupIfNeeded(size: String, filename: String): Boolean {
      val policy = SizePolicy(size)
      if (!policy.continueExistingFile(filename)) {
        val file = File(filename)
        val backup = File(filename + ".zip")
        if (backup.exists()) {
          backup.delete()
        }

        try {
          FileOutputStream(backup).use { fos ->
            ZipOutputStream(fos).use { zipOut ->
              FileInputStream(file).use { fis ->
                val zipEntry = ZipEntry(file.name)
                zipOut.putNextEntry(zipEntry)
                val bytes = ByteArray(4096)

                var length: Int
                while (fis.read(bytes).also { length = it } != -1) {
                  zipOut.write(bytes, 0, length)
                }
                zipOut.closeEntry()
              }
            }
          }
        } catch (t: Throwable) {}

        // The file is deleted even if archiving threw, so the inner writer always starts a fresh
        // file after a rollover.
        file.delete()
        return true
      }
      return false
    }
  }

  private val writer: FileWriter

  init {
    try {
      // The size defaults to 5mb; a missing "file" property throws here, which skips the backup
      // step but still creates the writer.
      val size = properties.getOrDefault("size", "5mb")
      val filename = properties["file"]!!
      backupIfNeeded(size, filename)
    } catch (t: Throwable) { }

    writer = FileWriter(properties)
  }

  override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
    return writer.requiredLogEntryValues
  }

  override fun write(logEntry: LogEntry) {
    writer.write(logEntry)
  }

  override fun flush() {
    writer.flush()
  }

  override fun close() {
    writer.close()
  }
}
