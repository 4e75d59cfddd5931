/*
 * Lists installed Visual Studio 2017+ instances through a native Win32 enumeration callback,
 * converting each reported value to a string and trimming the display name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

/**
 * Visual Studio 2017 and later support code
 */
object VisualStudio2017 {
    fun enumerateInstances(): List<VisualStudio2017Instance> {
        try {
            val result = mutableListOf<VisualStudio2017Instance>()
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, installPath ->
                result += VisualStudio2017Instance(
                    instanceId.toString(),
                    displayName.toString().trim(),
                    version.toString(),
                    installPath.toString()
                )
            }
            return result
        } catch (t: Throwable) {
            Logger.warn(t, "Unable to enumerate Visual Studio 2017 instances")
            return emptyList()
        }
    }
}
