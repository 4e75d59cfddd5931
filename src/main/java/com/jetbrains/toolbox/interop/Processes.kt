/*
 * Runs external programs and inspects running processes for the rest of the application: it runs
 * commands and waits, forks detached ones, waits on a PID with an optional forced kill, and looks
 * for processes tied to given paths. The blocking and forking work is handed to
 * ProcessesRunnerBlocking and ProcessesRunnerFork. The process scans are OS-specific: ps output on
 * macOS, /proc on Linux, and false elsewhere. Old child stdout/stderr capture files are pruned
 * from the logs directory.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.interop.processes.ProcessesRunnerFork
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

@Suppress("MemberVisibilityCanBePrivate")
object Processes
{
    enum class RunAsMode
    {
        RunAsUser,
        RunAsAdministrator,
    }

    // Streams each output line to the caller's handlers. No input bytes and no caller timeout are
    // passed to the blocking runner.
    fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        handleOut: (String?) -> Unit,
        handleErr: (String?) -> Unit,
        additionalEnvironment: Map<String, String> = emptyMap(),
    )
    {
        ProcessesRunnerBlocking.executeProcessWithInputAndWait(
            path,
            arguments,
            workingDir,
            ByteArray(0),
            additionalEnvironment,
            -1L,
            handleOut,
            handleErr
        )
    }

    // Variant without output handlers that sends an empty stdin and a caller timeout, which
    // defaults to 1,200,000 ms (20 minutes).
    fun executeProcessAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        timeout: Long = 1200000L,
    )
    {
        ProcessesRunnerBlocking.executeProcessWithInputAndWait(
            path,
            arguments,
            workingDir,
            ByteArray(0),
            additionalEnvironment,
            timeout
        )
    }

    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File? = null,
        additionalEnvironment: Map<String, String> = emptyMap(),
        runAs: RunAsMode = RunAsMode.RunAsUser,
        focusIfRunning: Boolean = false,
    )
    {
        ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAs, focusIfRunning)
    }

    // A missing or already exited PID returns quietly. On timeout it either kills the process or
    // reports an error through errorResult.
    fun waitForPid(pid: Pid, timeoutInMs: Int, killOnTimeout: Boolean = false)
    {
        val process: ProcessHandle? = ProcessHandle.of(pid.pid).orElse(null)
        if (process == null)
        {
            Logger.debug("Unable to open process $pid, assuming it's already finished")
            return
        }

        if (process.isAlive)
        {
            try
            {
                // orTimeout makes join throw a CompletionException wrapping a TimeoutException
                // once timeoutInMs passes.
                process.onExit().orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
                Logger.debug("Process $pid was finished")
                return
            }
            catch (t: CompletionException)
            {
                if (t.cause is TimeoutException)
                {
                    Logger.debug("Timeout waiting for process $pid to finish in $timeoutInMs ms")
                    if (killOnTimeout)
                    {
                        Logger.debug("Killing process $pid")
                        ProcessHandle.of(pid.pid).ifPresent {
                            it.destroyForcibly()
                            // completeOnTimeout finishes the future with the handle instead of
                            // failing, so this join does not throw when the kill is slow.
                            it.onExit().completeOnTimeout(it, timeoutInMs.toLong(), TimeUnit.MILLISECONDS).join()
                        }
                        // Re-checks with a 10 ms wait and killOnTimeout off, so a process that
                        // survives the kill goes to errorResult rather than being killed again.
                        waitForPid(pid, 10, false)
                    }
                    else
                    {
                        errorResult("Timeout waiting for process PID=${pid.pid} to finish")
                    }
                }
                else
                {
                    val msg = "Unexpected exception waiting for $pid to complete. $t"
                    Logger.debug(t, msg)
                    errorResult(msg, t)
                }
            }
        }
        else
        {
            Logger.debug("Process $pid is not alive")
        }
    }

    // Runs the command with /bin as working directory and returns true if any stdout or stderr
    // line contains any of the strings. For example, strings ["/opt/app"] and the line "42
    // /opt/app/bin/run" give true.
    private fun grepCommandOutput(command: File, args: List<String>, strings: List<String>): Boolean
    {
        val result = Ref.BooleanRef()

        // Sets the flag once any output line contains one of the given strings
        val check = { text: String? ->
            if (text != null)
            {
                // any stops at the first matching string for this line, but later lines are still
                // checked and can only set the flag, never clear it.
                strings.any {
                    if (text.contains(it))
                    {
                        result.element = true
                        true
                    }
                    else
                    {
                        false
                    }
                }
            }
            Unit
        }
        executeProcessAndWait(command, args, File("/bin"), check, check)

        return result.element
    }


    fun scanForProcessesFromPath(paths: List<String>): Boolean
    {
        when
        {
            OS.isMac ->
            {
                Logger.debug("Looking for: $paths")
                val ps = File("/bin/ps")

                // axwww lists every process with unlimited command width, so long paths are not
                // truncated before matching.
                if (grepCommandOutput(ps, listOf("axwww", "-o", "pid,command"), paths)) return true
            }
            else     -> return false
        }

        return false
    }

    // Linux only. The check passes when a /proc entry's working directory lies under one of the
    // paths or its command line contains one. Non-numeric /proc entries are visited too, and
    // /proc/self refers to the calling process.
    fun scanProcPidCwd(paths: List<String>): Boolean
    {
        if (!OS.isLinux) return false
        Logger.debug("Looking for $paths")
        val proc = File("/proc")
        for (pid in proc.listFiles() ?: emptyArray())
        {
            val cwd = File(pid.absoluteFile, "cwd")
            if (Files.isSymbolicLink(cwd.toPath()))
            {
                val target = cwd.canonicalFile
                if (target.exists())
                {
                    paths.forEach {
                        // File.startsWith compares whole path components, so /home/u/proj/sub
                        // matches "/home/u/proj" but not "/home/u/pro".
                        if (target.startsWith(it))
                        {
                            Logger.debug("Process ${pid.name}, working dir" + target)
                            return true
                        }
                    }
                }

            }

            val cmdlineFile = File(pid, "cmdline")
            if (cmdlineFile.exists())
            {
                // cmdline separates arguments with NUL bytes. Turning them into spaces allows a
                // plain substring match against the paths.
                val cmdLine = (FileInputStream(cmdlineFile).use { it.readAllBytes() } ?: ByteArray(0)).toString(Charsets.UTF_8).replace('\u0000', ' ')
                paths.forEach {
                    if (cmdLine.contains(it))
                    {
                        Logger.debug("Process ${pid.name} commandLine line $cmdLine")
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Deletes the stdout/stderr files of child processes from the logs directory once they are older than 48 hours.
     */
    fun cleanupOldStdOutputFiles()
    {
        try
        {
            (logsDirectory.listFiles() ?: emptyArray()).forEach { file ->
                if (file.name.endsWith("-stderr.txt", ignoreCase = true) || file.name.endsWith("-stdout.txt", ignoreCase = true))
                {
                    // Age is now minus last-modified time in milliseconds. A file last written 50
                    // hours ago exceeds the 48-hour limit and is deleted.
                    if (Instant.now().toEpochMilli() - file.lastModified() > TimeUnit.HOURS.toMillis(24 * 2))
                    {
                        Logger.debug("Standard output file '${file}' is too old, deleting it")
                        if (!file.delete())
                        {
                            Logger.info("Unable to delete standard output file '${file}', probably it's still in use")
                        }
                    }
                }
            }
        }
        catch (t: Throwable)
        {
            Logger.warn(t, "Failed to cleanup logs directory")
        }
    }
}
