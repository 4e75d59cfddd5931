package com.jetbrains.toolbox.platform

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.Win32DwmApi
import com.jetbrains.toolbox.interop.Win32UxTheme
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinDef.DWORD
import com.sun.jna.ptr.IntByReference
import compose.ComposeBaseWindow
import org.tinylog.kotlin.Logger

/**
 * Windows-only window setup, nothing on other systems; the windowMode flag is not read here. Any
 * failure is logged and swallowed, so the window still opens without the shadow.
 */
fun setupWindowPlatformSpecific(composeWindow: ComposeBaseWindow, windowMode: Boolean) {
    if (!OS.isWindows) return
    try {
        val hWnd = WinDef.HWND(Pointer(composeWindow.windowHandle))
        enableVistaShadow(hWnd)
    } catch (t: Throwable) {
        Logger.error(t)
    }
}

private fun enableVistaShadow(hWnd: WinDef.HWND) {
    // A one-pixel frame extension on every edge lets DWM draw its shadow around an undecorated
    // window.
    Win32DwmApi.INSTANCE.DwmExtendFrameIntoClientArea(
        hWnd,
        Win32UxTheme.MARGINS(1, 1, 1, 1)
    )
    // Int.SIZE_BYTES, 4, is passed as the attribute size because DWM reads the policy value as a
    // 32-bit int.
    val ref = IntByReference(2 /*DWMNCRP_ENABLED*/)
    Win32DwmApi.INSTANCE.DwmSetWindowAttribute(
        hWnd, DWORD(2 /*DWMWA_NCRENDERING_POLICY*/), ref.pointer, DWORD(Int.SIZE_BYTES.toLong())
    )
}

private val HWND_TOP = WinDef.HWND(Pointer.createConstant(0))
private val HWND_TOPMOST = WinDef.HWND(Pointer.createConstant(-1))
