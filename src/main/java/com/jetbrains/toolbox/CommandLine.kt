/*
 * Answers questions about the process's command-line arguments: flags are checked by presence
 * anywhere in the array, and valued options read the element right after the option name through
 * getArgumentValue.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest

class CommandLine(val arguments: Array<out String>) {

  fun isDebug(): Boolean {
    return arguments.contains("--debug")
  }

  fun isMinimize(): Boolean {
    // Any complete enterprise auth request also implies a minimized start.
    return arguments.contains("--minimize") || getEnterpriseAuthRequest() != null
  }

  fun isUpdateFailed(): Boolean {
    return arguments.contains("--update-failed")
  }

  fun isUninstallMode(): Boolean {
    return arguments.contains("--uninstall")
  }

  fun isInstallMode(): Boolean {
    return arguments.contains("--install")
  }

  fun isIntegrateIntoSystem(): Boolean {
    return arguments.contains("--integrate-into-system")
  }

  /**
   * Retrieves the `--install-target` argument from the command line arguments
   * to determine the installation target if specified by the caller.
   *
   * @return the value of `--install-target` if specified, or an empty string if not.
   */
  fun getInstallTarget(): String {
    return getArgumentValue(arguments, "--install-target") ?: ""
  }

  fun getWaitForPid(): Long {
    // A missing value yields 0, while a non-numeric one makes toLong throw NumberFormatException.
    return getArgumentValue(arguments, "--wait-for-pid") { it?.toLong() } ?: 0
  }

  fun getEnterpriseAuthRequest(): EnterpriseIntelliJAuthRequest? {
    // All three options must carry values; each elvis return exits the method with null before any
    // request is built.
    return EnterpriseIntelliJAuthRequest(
      authTokenPairFile = getArgumentValue(arguments, "--enterprise-auth-token") ?: return null,
      callbackUrl = getArgumentValue(arguments, "--enterprise-auth-callback") ?: return null,
      callbackToken = getArgumentValue(arguments, "--enterprise-auth-callback-token") ?: return null,
    )
  }

  fun getGraphicsApi(): GraphicsApi? {
    return getArgumentValue(arguments, "--graphics-api") { value ->
      val api = GraphicsApi.AVAILABLE.firstOrNull { it.name.lowercase() == value?.lowercase() }
      // Matching ignores case; an unknown name is reported on stdout and yields null, as does an
      // absent option.
      if (value != null && api == null) {
        println("Ignoring invalid --graphics-api value: $value")
        println("Valid values are:")
        GraphicsApi.AVAILABLE.forEach { api ->
          println("  ${api.name}")
        }
      }

      api
    }
  }

  private fun getArgumentValue(arguments: Array<out String>, arg: String): String? {
    return getArgumentValue(arguments, arg) { it }
  }

  private fun <T> getArgumentValue(arguments: Array<out String>, arg: String, convert: (String?) -> T): T? {
    val idx = arguments.indexOf(arg)
    // The option must not be the last argument: for ["--wait-for-pid"] alone, idx 0 equals size -
    // 1, so the result is null; only the first occurrence is read.
    return if (0 <= idx && idx < arguments.size - 1) {
      convert(arguments[idx + 1])
    } else {
      null
    }
  }

}
