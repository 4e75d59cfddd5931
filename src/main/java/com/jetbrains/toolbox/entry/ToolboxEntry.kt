/*
 * Entry point that configures tinylog in code, writes a startup banner with OS, runtime,
 * executable and environment details, and then builds the service API from the parsed command
 * line. All settings are applied before the first Logger call, since tinylog reads its
 * configuration once logging starts. Any failure yields null to the caller instead of an
 * exception.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.interop.logsDirectory
import com.jetbrains.toolbox.interop.cef.createToolboxServices
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {

  @JvmStatic
  fun startToolbox(args: Array<String>): AppNativeApi? {
    try {
      val commandLine = CommandLine(args)

      // writer1 is the file log; this limit also reaches the backup check in the file writer
      // through the "size" property.
      val logfileSizeLimit = "5mb"
      Configuration.set("writer1", "file with backup")
      Configuration.set("writer1.level", if (commandLine.isDebug()) "debug" else "info")
      Configuration.set("writer1.size", logfileSizeLimit)
      Configuration.set(
        "writer1.format",
        System.getProperty("TOOLBOX_VERSION") + " {pid} {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=13} {class-name|size=25} {message}"
      )
      Configuration.set("writer1.file", (logsDirectory / "toolbox.log").absolutePath)
      Configuration.set("writer1.charset", "UTF-8")
      Configuration.set("writer1.append", "true")
      // Uncaught exceptions on any thread are sent to the log instead of the default handler.
      Thread.setDefaultUncaughtExceptionHandler { _, e -> Logger.error(e) }

      // Debug runs add a colored console writer; for snapshot builds its lines start with just the
      // time, otherwise with the version, a gray pid and the full date.
      if (commandLine.isDebug()) {
        Configuration.set("writer2", "console")
        Configuration.set(
          "writer2.format",
          "${if (Build.isSNAPSHOT) "{date:HH:mm:ss.SSS}" else System.getProperty("TOOLBOX_VERSION") + " \u001B[37m{pid}\u001B[0m {date:yyyy-MM-dd HH:mm:ss.SSS}"} \u001B[1m{level|size=5}\u001B[0m \u001B[34m{thread|size=13}\u001B[0m \u001B[1m{class-name|size=25}\u001B[0m {message}"
        )
        Configuration.set("writer2.level", "debug")
      }

      Logger.info("===========================================================")
      Logger.info("${Build.applicationFullNameVersionBuildDate} is starting")

      val osName = System.getProperty("os.name")
      val javaVersion = try {
        System.getProperty("java.runtime.version")
      } catch (t: Throwable) {
        ""
      }

      Logger.info("OS: $osName, JRE: $javaVersion")
      Logger.info("Executable: ${OS.applicationExecutable.absolutePath}")
      Logger.info("=== Environment variables ===")
      // Any variable whose name contains SECRET or PASSWORD, in any case, has its value masked;
      // sorting the map orders the dump by name.
      val sensitiveVariableRE = """SECRET|PASSWORD""".toRegex(RegexOption.IGNORE_CASE)

      try {
        val environment = System.getenv().toSortedMap()
        for (environmentVariable in environment) {
          if (sensitiveVariableRE.containsMatchIn(environmentVariable.key)) {
            Logger.info("[sensitive] ${environmentVariable.key} = ******")
            continue
          }
          Logger.info("${environmentVariable.key} = ${environmentVariable.value}")
        }
      } catch (t: Throwable) {
        Logger.error(t)
      }

      Logger.info("=== end of environment variables ===")

      // A failure to create services is logged and returns null; the outer catch handles errors
      // from every other step by printing the stack trace, since logging may not be set up.
      val api = try {
        createToolboxServices(commandLine)
      } catch (t: Throwable) {
        Logger.error(t, "Failed to create services: ${t.message}")
        return null
      }
      Logger.info("API initialized!")
      return api
    } catch (t: Throwable) {
      t.printStackTrace()
    }
    return null
  }
}
