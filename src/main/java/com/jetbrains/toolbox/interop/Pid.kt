package com.jetbrains.toolbox.interop

/**
 * An operating system process id.
 */
@JvmInline
value class Pid(val pid: Long)
