package com.jetbrains.toolbox.interop

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Credential Manager functions of advapi32.dll (the wide-character variants).
 */
interface CredAdvapi32 : StdCallLibrary {
    /**
     * On success the system allocates the credential and puts its address in
     * credential.credential; release it with CredFree.
     */
    fun CredRead(targetName: String, type: Int, flags: Int, credential: PCREDENTIAL): Boolean

    fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

    fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

    fun CredFree(buffer: Pointer)

    companion object {
        // UNICODE_OPTIONS maps each name to its W export and passes String as UTF-16. The library
        // is loaded on first use, so other systems never touch advapi32.
        val INSTANCE: CredAdvapi32 by lazy { Native.load("advapi32", CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS) }
    }
}

/**
 * The CREDENTIALW structure.
 */
@Suppress("PropertyName")
@Structure.FieldOrder(
    "Flags", "Type", "TargetName", "Comment", "LastWrittenLow", "LastWrittenHigh", "CredentialBlobSize",
    "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"
)
/**
 * Field order and types must match the CREDENTIALW layout. LastWrittenLow and LastWrittenHigh are
 * the two 32-bit halves of a FILETIME.
 */
class CREDENTIAL() : Structure() {
    @JvmField var Flags: Int = 0
    @JvmField var Type: Int = 0
    @JvmField var TargetName: WString? = null
    @JvmField var Comment: WString? = null
    @JvmField var LastWrittenLow: Int = 0
    @JvmField var LastWrittenHigh: Int = 0
    @JvmField var CredentialBlobSize: Int = 0
    @JvmField var CredentialBlob: Pointer? = null
    @JvmField var Persist: Int = 0
    @JvmField var AttributeCount: Int = 0
    @JvmField var Attributes: Pointer? = null
    @JvmField var TargetAlias: WString? = null
    @JvmField var UserName: WString? = null

    /**
     * Reads the structure that [memory] points at, as returned by CredRead.
     */
    constructor(memory: Pointer) : this() {
        // useMemory comes before read so the fields are filled from the native block rather than
        // from a fresh zeroed one.
        useMemory(memory)
        read()
    }
}

/**
 * Receives the pointer to the CREDENTIAL that CredRead allocates; free it with CredFree.
 */
@Structure.FieldOrder("credential")
class PCREDENTIAL : Structure() {
    @JvmField var credential: Pointer? = null
}

/**
 * Copies the bytes into native memory that lives as long as the returned pointer is referenced.
 */
fun ByteArray.byteArrayPointer(): Pointer = Memory(size.toLong()).also { it.write(0, this, 0, size) }
