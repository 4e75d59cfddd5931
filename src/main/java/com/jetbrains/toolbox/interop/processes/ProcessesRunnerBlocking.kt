package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.errorResult
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.tinylog.kotlin.Logger

/**
 * Runs a process in the user's environment and waits for it, handing its output to callbacks.
 */
object ProcessesRunnerBlocking {
    /**
     * Both the byte buffer and the char buffer of each reader hold 8192 units.
     */
    private const val BUFFER_SIZE = 8192

    /**
     * Feeds [input] to the process, passes its decoded output to [handleOut] and [handleErr] in
     * pieces of whole lines where possible, and waits for it to exit.
     *
     * @param timeoutMs how long to wait for the exit, -1 for as long as it takes; on timeout the
     * process is killed
     * @throws com.jetbrains.toolbox.ResultException when the process can't start, times out or
     * exits with a non-zero code
     */
    fun executeProcessWithInputAndWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        input: ByteArray,
        additionalEnvironment: Map<String, String>,
        timeoutMs: Long,
        handleOut: (String?) -> Unit = { Logger.info("[${path.name}] ${it?.trimEnd()}") },
        handleErr: (String?) -> Unit = { Logger.info("[${path.name} stderr] ${it?.trimEnd()}") },
    ) {
        Logger.info("Executing $path args ('|' as separator): ${arguments.joinToString("|")}")
        val builder = ProcessBuilder()
        // The user's environment and the extra variables are set before the command.
        ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
        builder.command(path.path, *arguments.toTypedArray())
        builder.directory(workingDir)
        val process = try {
            builder.start()
        } catch (t: Throwable) {
            Logger.error(t, "Failed to start process $path with $arguments. ${t.message}")
            errorResult("Creating process failed", t)
        }

        // The readers start before the input is written, so a process that fills its output pipe
        // while reading input cannot leave both sides blocked.
        val readers = listOf(
            readOutput(process.inputStream, "stdout of ${path.name}", handleOut),
            readOutput(process.errorStream, "stderr of ${path.name}", handleErr),
        )
        try {
            // Closing stdin lets the process see the end of input. A failed write, as when the
            // process has already exited, is only logged.
            process.outputStream.use { it.write(input) }
        } catch (t: Throwable) {
            Logger.warn("Failed to write the input of $path: ${t.message}")
        }

        // Any negative timeout, not only -1, waits without limit.
        val finished = if (timeoutMs < 0) {
            process.waitFor()
            true
        } else {
            process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        }
        if (!finished) {
            Logger.warn("Process $path did not finish in $timeoutMs ms, killing it")
            // Waiting after the kill makes sure the process has ended before exitValue is read and
            // the readers are joined.
            process.destroyForcibly().waitFor()
        }
        // All output reaches the handlers before this returns or throws.
        readers.forEach { it.join() }

        // The timeout is reported only after the kill and after the output has been read.
        if (!finished) errorResult("Timeout waiting for process $path to finish in $timeoutMs ms")
        val exitCode = process.exitValue()
        Logger.info("Process $path finished with exit code $exitCode")
        if (exitCode != 0) errorResult("Process $path exited with code $exitCode")
    }

    private fun readOutput(stream: InputStream, name: String, handle: (String?) -> Unit): Thread =
        thread(isDaemon = true, name = name) {
            val decoder = ProcessOutputDecoder(OS.systemCharset, CharBuffer.allocate(BUFFER_SIZE), handle)
            val bytes = ByteBuffer.allocate(BUFFER_SIZE)
            try {
                stream.use {
                    while (true) {
                        // Each read appends after any bytes the decoder left behind, for example a
                        // UTF-8 character split across two reads.
                        val read = it.read(bytes.array(), bytes.position(), bytes.remaining())
                        if (read < 0) break
                        bytes.position(bytes.position() + read)
                        decoder.decode(bytes)
                    }
                }
                // At end of stream this passes on the remaining bytes and any final line without a
                // newline.
                decoder.end(bytes)
            } catch (t: Throwable) {
                Logger.warn("Failed to read $name: ${t.message}")
            }
        }
}
