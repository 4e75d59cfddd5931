package com.jetbrains.toolbox.platform

import com.jetbrains.toolbox.interop.Win32DwmApi
import com.jetbrains.toolbox.interop.Win32UxTheme
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinDef.DWORD
import com.sun.jna.ptr.IntByReference
import compose.ComposeBaseWindow
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor
import sun.awt.windows.WComponentPeer

/**
 * Windows-only window setup; the windowMode flag is not read here. Any failure, including a peer
 * that is not a WComponentPeer, is logged and swallowed, so the window still opens without the
 * shadow.
 */
actual fun setupWindowPlatformSpecific(composeWindow: ComposeBaseWindow, windowMode: Boolean) {
    try {
        val peer = ((AWTAccessor.getComponentAccessor()
            .getPeer(composeWindow.window) as WComponentPeer))
        val hWnd = WinDef.HWND(Pointer(peer.hWnd))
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
