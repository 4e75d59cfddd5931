/*
 * Models an auth reply as a sealed serializable result, either a token with optional expiry or a
 * typed error, told apart when serialized by the names "success" and "error".
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class EnterpriseIntelliJAuthResponse {
  @Serializable
  @SerialName("success")
  data class Success(
    private val accessToken: String,
    private val expiresAt: Long?,
  ) : EnterpriseIntelliJAuthResponse()

  @Serializable
  @SerialName("error")
  data class Error(
    private val error: Type,
    private val message: String,
  ) : EnterpriseIntelliJAuthResponse() {
    /**
     * Constants serialize by name, so renaming one changes the serialized form.
     */
    enum class Type {
      CONNECTION_ERROR,
      LOGIN_REQUIRED,
      OTHER_ERROR,
    }
  }
}
