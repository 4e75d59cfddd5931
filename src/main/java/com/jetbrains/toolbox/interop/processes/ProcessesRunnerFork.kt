/*
 * Starts an external program without waiting for it to finish, then watches it for up to five
 * seconds. Normal launches go through ProcessBuilder, with the environment from
 * ProcessRunnerEnvironment and output discarded. Administrator launches hand off to
 * Win32Integration and return at once. The watch loop stops when the process shows a visible
 * window on Windows, or when it is gone. In the second case, if focusIfRunning is set, visible
 * windows of processes started from the same executable file are restored and brought to the
 * front.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Psapi
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import org.tinylog.kotlin.Logger
import java.io.File

object ProcessesRunnerFork {
    /**
     * Returns true when waitForPid fails: a failed wait counts as the process still running, and a
     * completed wait counts as exited.
     */
    private fun pidExists(pid: Long): Boolean =
        runCatching { Processes.waitForPid(Pid(pid), 1, false) }.isFailure

    fun forkProcessNoWait(
        path: File,
        arguments: List<String>,
        workingDir: File?,
        additionalEnvironment: Map<String, String>,
        runAs: Processes.RunAsMode,
        focusIfRunning: Boolean,
    ) {
        Logger.info("Executing $path" + "args ('|' as separator): ${arguments.joinToString("|")}")
        // This branch returns before any environment setup or window watching. errorResult is
        // called when not on Windows, and the working directory falls back to the executable's
        // parent folder.
        if (runAs == Processes.RunAsMode.RunAsAdministrator) {
            if (!OS.isWindows) com.jetbrains.toolbox.errorResult(
                "Run As Administrator is not supported on non-Windows OS"
            )

            Logger.debug("Running under elevation $path $arguments in $workingDir")
            Win32Integration.runProcessElevated(path, arguments, workingDir ?: path.parentFile)
            return
        }

        val builder = ProcessBuilder()
        // The returned map is not used because it is the builder's own environment, which has
        // already been changed in place.
        ProcessRunnerEnvironment.prepareUserEnvironment(builder, additionalEnvironment)
        builder.command(path.path, *arguments.toTypedArray())
        builder.directory(workingDir)
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
        builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)
        val process = try {
            builder.start()
        } catch (t: Throwable) {
            Logger.error(t, "Failed to start process $path with $arguments. ${t.message}")
            com.jetbrains.toolbox.errorResult("Creating process failed") }

        // Closing the pipe right away gives the child an empty, already closed standard input.
        process.outputStream.close()
        val pid = process.pid()
        Logger.info("Process $path with $arguments successfully started with PID: $pid")

        val washInMs = 100L
        val waitTimeoutMs = 5000L
        var maxWaitLeftMs = waitTimeoutMs
        // Checks run every 100 ms. Starting at 5000 and looping while the budget is at least 0
        // gives 51 checks, after which the budget is -100 and the Windows warning below applies.
        // On other systems there is no window check, so the loop ends early only when the process
        // is gone.
        while (maxWaitLeftMs >= 0) {
            if (OS.isWindows && Win32Integration.processHasAtLeastOneVisibleWindow(pid)) {
                Logger.debug("Found at least one visible window for PID: $pid")
                break
            }

            if (!pidExists(pid)) {
                    Logger.warn("Process exited in less than ${maxWaitLeftMs}ms, PID:$pid")
                    // Focusing happens only on an early exit; a process that stays alive without a
                    // window leaves nothing focused.
                    if (focusIfRunning)
                        focusAlreadyRunningApp(path)
                    break
                }

            Thread.sleep(washInMs)
            maxWaitLeftMs -= washInMs
        }

        if (OS.isWindows && maxWaitLeftMs < 0) Logger.warn("No visible windows where found in${maxWaitLeftMs}ms for PID:$pid")
    }

    private fun focusAlreadyRunningApp(path: File) {
        if (!OS.isWindows)
            return

        Logger.info("Trying to show an already launched tool windows")
        val maxProcesses = 1024
        // EnumProcesses takes the buffer size in bytes, hence 1024 ids times 4 bytes; slots it
        // does not fill stay 0.
        val pProcessIds = IntArray(maxProcesses)
        val dummyList = IntArray(maxProcesses)
        val psApi = Win32Psapi.INSTANCE ?: return
        if (!psApi.EnumProcesses(pProcessIds, maxProcesses * 4, dummyList)) return
        var shownWindowsCount = 0
        // Each process is opened only long enough to read its full image path, and the handle is
        // closed before the comparison; processes that can't be opened are skipped.
        val matchingPids = pProcessIds.asIterable().mapNotNull { pid ->
            val handle = Kernel32.INSTANCE.OpenProcess(
                WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ,
                false, pid,
            ) ?: return@mapNotNull null
            val filename = CharArray(256)
            val size = IntByReference(256)
            Kernel32.INSTANCE.QueryFullProcessImageName(handle, 0, filename, size)
            Kernel32.INSTANCE.CloseHandle(handle)
            // Native.toString stops at the first NUL, so only the written path is compared with
            // the canonical path of the launched file.
            if (path.canonicalPath == Native.toString(filename)) pid else null
        }
        for (pid in matchingPids)
            // EnumWindows walks every top-level window once per matching process; the callback
            // acts only on visible windows owned by that process.
            User32.INSTANCE.EnumWindows(
                { hWnd, _ ->
                    val reference = IntByReference()
                    User32.INSTANCE.GetWindowThreadProcessId(hWnd, reference)
                    val hWndPid = reference.value
                    if (pid == hWndPid && User32.INSTANCE.IsWindowVisible(hWnd)) {
                        val place = WinUser.WINDOWPLACEMENT()
                        User32.INSTANCE.GetWindowPlacement(hWnd, place)
                        // A minimized window is restored, a maximized one is maximized again, and
                        // any other state gets the normal show command before the window is raised
                        // to the foreground.
                        val showCmd = when (place.showCmd) {
                            WinUser.SW_SHOWMINIMIZED -> WinUser.SW_RESTORE
                            WinUser.SW_SHOWMAXIMIZED -> WinUser.SW_MAXIMIZE
                            else -> WinUser.SW_SHOWNORMAL
                        }
                        User32.INSTANCE.ShowWindow(hWnd, showCmd)
                        User32.INSTANCE.SetForegroundWindow(hWnd)
                        User32.INSTANCE.BringWindowToTop(hWnd)
                        shownWindowsCount++
                    }
                    // Returning true keeps the enumeration going, so every window of the process
                    // is handled.
                    true
                },
                null
            )

        Logger.info("Windows of an already launched tool shown: $shownWindowsCount")
    }
}
