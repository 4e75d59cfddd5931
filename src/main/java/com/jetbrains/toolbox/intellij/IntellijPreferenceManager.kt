package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.JavaPreferences
import org.tinylog.kotlin.Logger

/**
 * Shares the signed-in account with installed IDEs through the user's Java preferences.
 */
class IntellijPreferenceManager {
  /**
   * Stores the account's user id and id token, or removes both when either is null.
   */
  fun setIntelliJUserId(userId: String?, jwtToken: String?) {
    try {
      // Written or removed as a pair. If either value is null, both are cleared.
      if (userId != null && jwtToken != null) {
        JavaPreferences.writeEncodedJavaPreference(JavaPreferences.userIdKeyName, userId)
        JavaPreferences.writeEncodedJavaPreference(JavaPreferences.idTokenKeyName, jwtToken)
      } else {
        JavaPreferences.removeEncodedJavaPreference(JavaPreferences.userIdKeyName)
        JavaPreferences.removeEncodedJavaPreference(JavaPreferences.idTokenKeyName)
      }
    } catch (e: Exception) {
      // Failures are only logged, so the account change still goes ahead if the IDEs can't be
      // told.
      Logger.warn(e, "Failed to update the account in IDE preferences")
    }
  }
}
