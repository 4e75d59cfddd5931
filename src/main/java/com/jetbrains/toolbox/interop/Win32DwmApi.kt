/*
 * JNA binding to dwmapi.dll, loaded once on first access of INSTANCE. Callers read the returned
 * HRESULT, where zero or above means success.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Desktop Window Manager functions of dwmapi.dll; both return an HRESULT.
 */
interface Win32DwmApi : StdCallLibrary {
    fun DwmExtendFrameIntoClientArea(hWnd: WinDef.HWND, margins: Win32UxTheme.MARGINS): Int

    /**
     * [size] must be the byte count of the value that [value] points at.
     */
    fun DwmSetWindowAttribute(hWnd: WinDef.HWND, attribute: WinDef.DWORD, value: Pointer, size: WinDef.DWORD): Int

    companion object {
        val INSTANCE: Win32DwmApi by lazy { Native.load("dwmapi", Win32DwmApi::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    }
}
