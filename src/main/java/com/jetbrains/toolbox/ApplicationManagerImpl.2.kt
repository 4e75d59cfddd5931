package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.trl
import java.io.IOException
import java.net.UnknownHostException
import kotlin.io.use
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val settingsManager: SettingsManagerImpl,
    private val progressManager: ProgressManager,
    private val storageManager: StorageManagerImpl,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val uiGlobalState: UIGlobalState,
    private val notifications: Notifications
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    /**
     * Each early return goes through use, so the progress is closed even when lookup or license
     * checks fail.
     */
    override suspend fun installApplication(applicationType: String, build: String): Result<LocalFeedItem> =
        progressManager.createProgress(
            i18n.tr("Installing…"),
            ActionProgress.ProgressType.INDETERMINATE,
            true
        ).use { progress ->
            val remoteItem =
                modelHolder.getModel().value.findRemoteEntry(applicationType) ?: run {
                    notifications.showErrorMessage(i18n.tr("Application not found"))

                    return@use Result.failure(IllegalStateException("Item not found"))
                }

            val installItem = remoteItem.findInstallItem(null, applicationType, build) ?: run {
                notifications.showErrorMessage(i18n.tr("Requested application version not found"))
                val errorMessage = "Failed to find item $applicationType $build"
                Logger.error(errorMessage)

                return@use Result.failure(IllegalStateException(errorMessage))
            }

            val licenseAgreement = installItem.remoteItem.licenseAgreement
            if (licenseAgreement?.required == true && !storageManager.isLicenseAgreementAccepted(licenseAgreement.fullHtml)) {
                // The modal is shown only if the UI is in Normal state, so an open dialog is never
                // replaced; the install still fails either way and must be retried after
                // acceptance.
                uiGlobalState.state.compareAndSet(
                    UIModalState.Normal,
                    UIModalState.LicenseAgreement(ToolAndItem(remoteItem.toJSON(), installItem.remoteItem))
                )

                return@use Result.failure(IllegalStateException("License agreement not accepted"))
            }

            logInstallTool("started", progress.id, installItem.remoteItem.applicationType, installItem.remoteItem.build, false)

            // Every exit path of this block logs a "finished" entry matching the "started" entry
            // above, keyed by the same progress id.
            return@use try {
                val applicationFeedItem = doInstallItem(installItem, progress)
                val channelMajorVersion = remoteItem.rootItem.majorVersion
                initChannelSettings(applicationFeedItem, channelMajorVersion, settingsManager.settings.value.tools.updateAllAutomatically)

                logInstallTool(
                    "finished",
                    progress.id,
                    installItem.remoteItem.applicationType,
                    installItem.remoteItem.build,
                    false,
                    "succeeded",
                )

                // The follow-up runs in a separate coroutine, so its failures or delays never
                // affect the returned result.
                launch {
                    this@ApplicationManagerImpl.installApplicationFollowUp(remoteItem)
                }

                return@use Result.success(applicationFeedItem)
            } catch (t: Throwable) {
                // Throwables without a message are logged as "Unknown error".
                val message = t.message ?: "Unknown error"
                Logger.error(t, message)

                // A cancelled install is logged as "cancelled" and shows no error message, since
                // the user asked for it.
                if (progress.state.value.isCanceled) {
                    logInstallTool(
                        "finished",
                        progress.id,
                        installItem.remoteItem.applicationType,
                        installItem.remoteItem.build,
                        false,
                        "cancelled",
                    )
                } else {
                    logInstallTool(
                        "finished",
                        progress.id,
                        installItem.remoteItem.applicationType,
                        installItem.remoteItem.build,
                        false,
                        "failed",
                    )

                    // A failed proxy authentication gets no extra error message
                    val error = when {
                        // Matched on the cause's exact message text, so rewording that message
                        // elsewhere makes proxy auth failures show the generic install error.
                        t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy" -> null
                        // An unresolvable host is reported as a proxy connection problem from the
                        // current proxy settings; that call may return null, in which case nothing
                        // is shown.
                        t.cause is UnknownHostException -> settingsManager.settings.value.proxy.getThisProxyConnectionError()
                        else -> i18n.trl("Failed to install {{appName}}", "appName" to installItem.remoteItem.presentableFullNameAndVersion)
                    }

                    if (error != null) {
                        notifications.showErrorMessage(error.toLocalizedString())
                    }
                }

                Result.failure(t)
            } finally {
                // Runs on success, failure and cancellation, so the local feed reflects whatever
                // was left on disk.
                locals.updateLocalFeed()
            }
        }
}
