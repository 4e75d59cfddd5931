package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * The C library of a glibc-based Linux.
 */
interface LibC : Library {
    /**
     * Only glibc exports this function, so elsewhere the call throws UnsatisfiedLinkError.
     */
    fun gnu_get_libc_version(): String

    companion object {
        val INSTANCE: LibC by lazy { Native.load("c", LibC::class.java) }
    }
}
