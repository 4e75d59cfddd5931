package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * National language support functions of kernel32.dll.
 */
interface Win32Nls : StdCallLibrary {
    /**
     * @return the current ANSI code page of the system
     */
    fun GetACP(): Int

    companion object {
        /**
         * The result is a code page number, for example 1252 on many Western European systems.
         */
        val INSTANCE: Win32Nls by lazy { Native.load("kernel32", Win32Nls::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    }
}
