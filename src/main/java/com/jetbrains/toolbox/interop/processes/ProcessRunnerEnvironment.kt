/*
 * Builds the environment for child processes by editing the ProcessBuilder's own map in place. On
 * Windows the map is replaced by the current user's environment. On Linux, prefixed override
 * variables are turned back into the variables they stand for. Both paths then add TOOLBOX_VERSION
 * and finally the caller's entries, so caller values win over everything else.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.Win32Integration
import org.tinylog.kotlin.Logger

object ProcessRunnerEnvironment {
   private const val prefix = "JETBRAINS_TOOLBOX_"
   private const val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"

   private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
      // Iterates over a copied key list because the loop removes and adds keys in the same map.
      // Example: JETBRAINS_TOOLBOX_PATH=/usr/bin is removed and PATH becomes /usr/bin; if the
      // value equals the marker constant, PATH is removed instead.
      for (key in environment.keys.toList()) {
         if (!key.startsWith(prefix)) continue
         val value = environment[key] ?: ""
         environment.remove(key)
         val original = key.removePrefix(prefix)
         if (value == UNSET_ENV_VAR_MAGIC_VALUE) {
            Logger.info("Unsetting environment variable $original")
            environment.remove(original)
         } else {
            Logger.info("Restoring environment variable $original to its original value $value")
            environment[original] = value
         }
      }
   }

   fun prepareUserEnvironment(builder: ProcessBuilder, additionalEnvironment: Map<String, String>): MutableMap<String, String> {
      val environment = builder.environment()
      if (OS.isWindows) {
         // If the user environment can't be read, the error is logged and the inherited
         // environment stays unchanged.
         runCatching { Win32Integration.getCurrentUserEnvironment() }
            .onSuccess { userEnvironment ->
               for (key in (environment.keys - userEnvironment.keys)) environment.remove(key)
               for ((key, value) in userEnvironment)
                  environment[key] = value
               environment.putAll(userEnvironment)
            }
            .onFailure { Logger.error(it, "Win32Integration::getCurrentUserEnvironment: ${it.message}") }
      } else if (OS.isLinux) {
         unsetCustomizedEnvironmentVariables(environment)
      }
      environment["TOOLBOX_VERSION"] = Build.version
      environment.putAll(additionalEnvironment)
      return environment
   }
}
