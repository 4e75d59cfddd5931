/*
 * Checks the running build against a minimum version published by the enterprise server and tells
 * the user when the build is older. The constructor starts two coroutines in the config manager's
 * scope. One reruns the check each time an update check stops running. The other waits five
 * seconds, then reruns it for every non-null configuration. Both go through configChanged, which
 * runs the check inside a download-manager session context, so the HTTP client is looked up from
 * that context. Failures during a check are only logged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.getHttpClient
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext
import kotlin.io.readText
import kotlin.io.use

class EnterpriseAppVersionChecker(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    downloadManager: DownloadManager,
    applicationsRefresher: ApplicationsRefresher,
    private val updateManager: UpdateManager,
    private val snackbarManager: SnackbarManager,
) {

    init {
        enterpriseConfigManager.launch {
            applicationVersionCheck(applicationsRefresher, downloadManager)
        }
        enterpriseConfigManager.launch {
            // Wait a few seconds before reacting to config changes
            delay(5_000)
            // collectLatest cancels a check still in progress when a newer configuration arrives,
            // so only the latest config is checked to completion.
            enterpriseConfigManager.solidConfig.filterNotNull().collectLatest {
                configChanged(downloadManager)
            }
        }
    }

    /**
     * Checks the version each time a check for updates has finished, when the update status is
     * known.
     */
    private suspend fun applicationVersionCheck(applicationsRefresher: ApplicationsRefresher, downloadManager: DownloadManager) {
        applicationsRefresher.checkingForUpdates.filter { !it.running }.collect { configChanged(downloadManager) }
    }

    private suspend fun configChanged(downloadManager: DownloadManager) {
        withContext(downloadManager.createSession()) { checkMinimumRequiredVersion() }
    }

    suspend fun checkMinimumRequiredVersion() {

        // Reads the current config rather than the emitted one, so a check triggered by update
        // status still uses the latest config; with no config, no request is made.
        val config = enterpriseConfigManager.solidConfig.value ?: return
        try {
            val request  = Request.Builder()
                .get()
                .url(config.tbeServerUrl + "/api/toolbox/version")
                .header("User-Agent", Build.userAgent)
                .build()

            val response = coroutineContext.getHttpClient().newCall(request).await()
            // A non-success status ends the check quietly, with only the trace log in finally.
            if (!response.isSuccessful) {
                return
            }


            val versionMessage = response.use {
                // The body and the response are both closed by use; a missing body or a JSON value
                // that isn't an object throws here and ends up in the warning below.
                Json.parseToJsonElement(it.body!!.use { b -> b.charStream().readText() }) as JsonObject
            }

            // A missing key throws here and is also reported through the warning below.
            val minSupportedVersion = versionMessage["minSupportedVersion"]!!.jsonPrimitive.content

            // A build equal to or newer than the minimum stops here; only an older build reaches
            // the prompts.
            if (Version(Build.version) >= Version(minSupportedVersion)) {
                return
            }

            Logger.error("Minimum supported version of the app on server is $minSupportedVersion")

            // Uses the current update status as it is now, without waiting for a new update check.
            when (updateManager.status.value.updateAvailable) {
                true -> {
                    val snackbarInfo = SnackbarInfo.enterpriseMinimumSupportedVersion(
                        organization = config.companyName,
                        version = minSupportedVersion
                    )

                    val message = snackbarManager.showSnackbar(snackbarInfo)
                    return when (message) {
                        // Only the primary action starts a manual update; any other result leaves
                        // the app as it is.
                        SnackbarResult.PrimaryAction -> updateManager.update(automaticUpdate = false)
                        else -> Unit
                    }
                }

                false -> {
                    val snackbarInfo = SnackbarInfo.enterpriseMinimumSupportedVersionNoUpdate(
                        organization = config.companyName,
                        version = minSupportedVersion
                    )
                    snackbarManager.showSnackbar(snackbarInfo)
                    Logger.error("There is no update available, but minimum supported version is $minSupportedVersion")
                }
            }
        } catch (t: Throwable) {
            // Every failure, whether network, parsing or a missing field, becomes a warning naming
            // the server URL.
            Logger.warn("Failed to check minimum supported version of the app on server ${config.tbeServerUrl}: ${t.message}")
        } finally {
            // Runs on every path, including the early returns.
            Logger.trace("Checked minimum supported version")
        }
    }
}
