package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Process status functions of psapi.dll; [INSTANCE] is null where the library can't be loaded.
 */
interface Win32Psapi : StdCallLibrary {
    /**
     * Fills [processIds] with the ids of running processes; [size] and [bytesReturned] count bytes.
     */
    fun EnumProcesses(processIds: IntArray, size: Int, bytesReturned: IntArray): Boolean

    companion object {
        val INSTANCE: Win32Psapi? by lazy {
            // Any load failure turns into null here, so every caller has to check for it.
            runCatching { Native.load("psapi", Win32Psapi::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
        }
    }
}
