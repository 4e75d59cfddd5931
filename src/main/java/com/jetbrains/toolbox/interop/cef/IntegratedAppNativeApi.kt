package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.entry.AppNativeApi

/**
 * Returned when the start only installed or integrated the app into the system: there is no
 * running app to hand arguments to.
 */
class IntegratedAppNativeApi : AppNativeApi {
    override val integrated: Boolean = true

    /**
     * There is no running app here, so the arguments are dropped.
     */
    override fun handleCommandLineArguments(args: Array<out String>, secondStart: Boolean) {}

    override fun blurTokens(args: Array<out String>): String = args.joinToString(" ")
}
