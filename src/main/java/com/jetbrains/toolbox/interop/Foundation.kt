package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer

/**
 * An Objective-C object or class reference.
 */
class ID : NativeLong {
    constructor() : super()
    /**
     * Being a NativeLong, an ID is as wide as a C long, which on 64-bit macOS matches a pointer.
     */
    constructor(peer: Long) : super(peer)

    override fun toShort(): Short = toLong().toShort()

    override fun toByte(): Byte = toLong().toByte()
}

/**
 * Sends Objective-C messages through macOS's Foundation framework (which brings the runtime with
 * it). Loaded on first use, so only macOS ever loads it.
 */
object Foundation {
    private interface ObjC : Library {
        fun objc_getClass(className: String): ID
        fun sel_registerName(selectorName: String): Pointer
        // Fixed forms, not a variadic one: on arm64 a variadic call passes its arguments on the stack,
        // while objc_msgSend reads them from registers.
        fun objc_msgSend(receiver: ID, selector: Pointer): ID
        /**
         * JNA converts [arg] by its runtime type; for example, a String becomes a NUL-terminated C
         * string.
         */
        fun objc_msgSend(receiver: ID, selector: Pointer, arg: Any?): ID
    }

    private val objc: ObjC by lazy {
        // UTF-8 here makes class names, selector names and nsString text reach C in the encoding
        // that stringWithUTF8String: reads.
        Native.load("Foundation", ObjC::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
    }

    fun getClass(className: String): ID = objc.objc_getClass(className)

    fun invoke(receiver: ID, selector: String): ID =
        objc.objc_msgSend(receiver, objc.sel_registerName(selector))

    fun invoke(receiver: ID, selector: String, arg: Any?): ID =
        objc.objc_msgSend(receiver, objc.sel_registerName(selector), arg)

    /**
     * An autoreleased NSString holding [text].
     */
    fun nsString(text: String): ID = invoke(getClass("NSString"), "stringWithUTF8String:", text)
}
