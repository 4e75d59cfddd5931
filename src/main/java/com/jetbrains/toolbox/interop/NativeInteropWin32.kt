package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef

/**
 * The app's own native library on Windows (shortcuts, tray icon, theme and network state, folder
 * picker, Visual Studio setup API), shipped beside the launcher. Registering fails where it is
 * absent, so the first use throws and the callers' error handling takes over.
 */
object NativeInteropWin32 {
    init {
        // This binds the external functions below once, on first access of the object.
        Native.register(NativeInteropWin32::class.java, "toolbox_native")
    }

    /**
     * Field order must match the native struct. Because it is ByReference, the struct that
     * readLnkFile returns is read through its pointer.
     */
    @Structure.FieldOrder("target", "description")
    class LnkInfo : Structure(), Structure.ByReference {
        @JvmField var target: WString? = null
        @JvmField var description: WString? = null
    }

    fun interface TrayIconLocationCallback : Callback {
        fun callback(x: Int, y: Int)
    }

    fun interface VisualStudioInstanceCallback : Callback {
        fun callback(instanceId: WString, displayName: WString, version: WString, installPath: WString)
    }

    /**
     * WString passes each path and text as a UTF-16 string, so non-ASCII paths survive the call.
     */
    @JvmStatic external fun createLnkFile(lnkFile: WString, target: WString, description: WString): Boolean

    /**
     * Take what is needed from the result, then hand the same object to freeLnkInfo.
     */
    @JvmStatic external fun readLnkFile(lnkFile: WString): LnkInfo

    @JvmStatic external fun freeLnkInfo(info: LnkInfo)

    @JvmStatic external fun isUnrestrictedConnection(): Boolean

    @JvmStatic external fun openExplorerAndSelect(fileName: WString): Boolean

    @JvmStatic external fun onThemeChange(callback: ThemeCallback)

    /**
     * The returned pointer is the handle that removeTrayIcon and withTrayIconLocation take. Keep
     * both callbacks referenced while the icon exists.
     */
    @JvmStatic external fun showTrayIcon(
        openText: WString,
        quitText: WString,
        quitCallback: TrayIconQuitCallback,
        clickCallback: TrayIconCallback,
    ): Pointer

    @JvmStatic external fun removeTrayIcon(trayIcon: Pointer)

    @JvmStatic external fun withTrayIconLocation(trayIcon: Pointer, callback: TrayIconLocationCallback)

    @JvmStatic external fun selectFolder(owner: WinDef.HWND, initialFolder: WString): WString

    /**
     * The callback runs once per instance found; it does not run at all when there are none.
     */
    @JvmStatic external fun enumerateVisualStudio2017PlusInstances(callback: VisualStudioInstanceCallback)
}
