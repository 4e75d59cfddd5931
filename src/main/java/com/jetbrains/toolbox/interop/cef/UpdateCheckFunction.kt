package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.interop.Win32Integration

/**
 * Whether updates may be downloaded now: not on a metered connection.
 */
internal object UpdateCheckFunction : () -> Boolean {
    /**
     * This calls the Windows native library, so it is only usable on Windows.
     */
    override fun invoke(): Boolean = Win32Integration.isUnrestrictedConnection()
}
