package com.jetbrains.toolbox

/**
 * isSuccessful is true only for NotModified and Downloaded; every other result counts as a
 * failure.
 */
sealed class DownloadResult {

  object Cancelled : DownloadResult() {
    override val isSuccessful: Boolean = false
    override fun toString(): String {
      return "Cancelled"
    }
  }

  /**
   * The operation was not done due to not having connection
   */
  data class NotConnected(val error: String) : DownloadResult() {
    override val isSuccessful: Boolean = false
  }

  /**
   * The operation failed with an error
   */
  data class Failed(
    val error: String,
    private val hasHeaders: Boolean = false,
    private val lastModified: String? = null,
    private val eTag: String? = null,
  ) : DownloadResult() {
    override val isSuccessful: Boolean = false
  }

  /**
   * The content was not modified at target
   */
  object NotModified : DownloadResult() {
    /**
     * Counts as success: content already held is current, so nothing had to be fetched.
     */
    override val isSuccessful: Boolean = true

    override fun toString(): String {
      return "NotModified"
    }
  }

  /** Result of download operation */
  data class Downloaded(
    private val supportRanges: Boolean?,
    private val lastModified: String?,
    private val eTag: String?,
    private val contentRange: String?,
    val contentType: String?,
    private val downloadedSize: Long,
  ) : DownloadResult() {
    override val isSuccessful: Boolean = true
  }

  abstract val isSuccessful: Boolean
}
