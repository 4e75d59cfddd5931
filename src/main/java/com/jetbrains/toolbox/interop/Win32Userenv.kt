/*
 * JNA binding to userenv.dll for building a user's environment variables block, loaded once on
 * first access of INSTANCE.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * User environment functions of userenv.dll.
 */
interface Win32Userenv : StdCallLibrary {
    /**
     * Writes the block's address into [environment], and each block it returns must later go to
     * DestroyEnvironmentBlock.
     */
    fun CreateEnvironmentBlock(environment: PointerByReference, token: WinNT.HANDLE?, inherit: Boolean): Boolean

    fun DestroyEnvironmentBlock(environment: Pointer): Boolean

    companion object {
        val INSTANCE: Win32Userenv by lazy { Native.load("userenv", Win32Userenv::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    }
}
