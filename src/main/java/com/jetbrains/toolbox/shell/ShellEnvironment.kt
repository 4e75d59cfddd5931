/*
 * Keeps a PATH string that starts as this process's own PATH and, on macOS only, is replaced once
 * in the background by text printed through the user's login shell. The init block launches a
 * coroutine that waits, then calls getPathVarViaShell, which starts the shell and passes it to
 * getEnvVars to read within a timeout. A missing helper, unset SHELL or thrown exception leaves
 * path unchanged.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

/**
 * Obtains the updated PATH variable on macOS from the user's login shell.
 */
class ShellEnvironment(
  systemPath: String = System.getenv("PATH") ?: "",
  private val applicationDir: File = StandardPaths.applicationDir,
  private val processBuilder: ProcessBuilder = ProcessBuilder(),
  private val initialDelay: Duration = 5.seconds,
  internal val executionTimeout: Duration = 60.seconds,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : CoroutineScope {

  /**
   * If available, updates the PATH variable that is the one used by $SHELL
   */
  var path: String = systemPath
    private set

  init {
    if (OS.isMac) {
      launch {
        delay(initialDelay) // non-blocking delay for 5 seconds (default)
        // A null result keeps the starting value.
        getPathVarViaShell()?.let { path = it }
      }
    }
  }

  private fun getPathVarViaShell(): String? {
    val printEnv = (applicationDir / "Contents" / "MacOS" / "printenv")
    if (!printEnv.exists()) return null
    val shell = System.getenv("SHELL") ?: return null

    // The login and interactive flags make the shell read its startup files; the quotes keep a
    // path with spaces as one word inside the -c string.
    processBuilder.command(shell, "-l", "-i", "-c", "\"${printEnv.absolutePath}\"")
    processBuilder.environment()["DISABLE_AUTO_UPDATE"] = "true"
    processBuilder.environment()["INTELLIJ_ENVIRONMENT_READER"] = "true"
    // A timeout from getEnvVars is an Exception too, so it ends up in this catch.
    val path = try {
      getEnvVars(processBuilder.start())
    } catch (e: Exception) {
      Logger.warn(e, "Could not receive env variables")
      return null
    }
    Logger.info("PATH used by $shell: $path")
    return path
  }

  // Reads the process output within the execution timeout, then kills the process
  private fun getEnvVars(process: Process): String = runBlocking(Dispatchers.IO) {
    try {
      process.inputStream.use { stream ->
        val envDeferred = async { stream.bufferedReader().readText() }
        try {
          withTimeout(executionTimeout) { envDeferred.await() }
        } finally {
          // Cancelling the reader lets runBlocking return instead of waiting for it.
          envDeferred.cancel()
        }
      }
    } finally {
      // Runs after success, timeout or error, so the shell never outlives the call.
      process.destroyForcibly()
    }
  }

}
