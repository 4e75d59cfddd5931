/*
 * Reads and writes Windows generic credentials through the CredAdvapi32 bindings, keyed by the
 * account name alone; the service argument takes no part in either lookup. getPasswordDeprecated
 * reads a credential, decodes its blob as UTF-8 and frees the native buffer. setPasswordDeprecated
 * deletes the credential for an empty password, or otherwise writes one built by buildCred.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger

@Deprecated("Used for token fix on win")
class DeprecatedWindowsKeychainBackend {
  fun getPasswordDeprecated(service: String, account: String): String? {
    val pCredential = PCREDENTIAL()
    try {
      return try {
        // type 1: generic credential
        val result = CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pCredential)
        if (result) {
          CREDENTIAL(pCredential.credential!!).let {
            val pbData = it.CredentialBlob
            // A credential with no blob decodes to an empty string, not null.
            pbData?.getByteArray(0, it.CredentialBlobSize) ?: byteArrayOf()
          }.toString(Charsets.UTF_8)
        } else {
          Logger.debug("Can't get credentials for $account: ${Kernel32Util.getLastErrorMessage()}")
          null
        }
      } catch (e: Throwable) {
        Logger.error(e)
        null
      }
    } finally {
      // Frees the buffer CredRead allocated even when decoding threw; after a failed read there is
      // nothing to free.
      pCredential.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
    }
  }

  fun setPasswordDeprecated(service: String, account: String, password: String) {
    // An empty password means delete, and errors from delete or write are dropped, so the caller
    // gets no result either way.
    if (password.isEmpty()) {
      try {
        CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
      } catch (e: Throwable) {
      }
    } else {
      val bytes = password.toByteArray(Charsets.UTF_8)
      val cred = buildCred(account, account, bytes)
      try {
        CredAdvapi32.INSTANCE.CredWrite(cred, 0)
      } catch (e: Throwable) {
      }
    }
  }

  private fun buildCred(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL {
    return CREDENTIAL().apply {
      Flags = 0
      // generic credential, persisted on the local machine
      Type = 1
      // Target and user name are both the account, which is what getPasswordDeprecated looks up.
      TargetName = WString(key)
      CredentialBlobSize = credentialBlob.size
      CredentialBlob = credentialBlob.byteArrayPointer()
      Persist = 2
      UserName = WString(username)
    }
  }
}
