/*
 * Installs one application build into a target directory, either by applying a downloaded patch
 * sequence or by downloading and extracting the full package, and then records the installed item
 * as a JSON marker file. start runs doFetchAndInstall inside a download-manager session and writes
 * the marker only when the outcome is not FAILED. doFetchAndInstall first consults any existing
 * marker. Otherwise it wipes the directory, tries patches first, and wipes again before a full
 * install when patching does not succeed. Helper failures surface through errorResult, which never
 * returns, and are turned into InstallResult values at the top level.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.DownloadManager
import java.io.File
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

internal class ApplicationInstallerAction(
  private val item: RemoteFeedItem,
  private val patch: InstallPatchSequence?,
  private val targetDirectory: File,
  private val targetMarkerFile: File,
  private val progress: ActionProgress,
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager,
  private val activationHandlers: List<ApplicationHandler>,
) {

  suspend fun start(): InstallResult {
    // Downloads and installation run with the coroutine context returned by createSession added,
    // so every download in doFetchAndInstall shares that session.
    var installResult = withContext(downloadManager.createSession()) {
      doFetchAndInstall()
    }

    // ALREADY_HERE also reaches the marker write, so an existing install's marker is rewritten
    // with the contents of the current item.
    if (installResult.details == InstallOutcome.FAILED) {
      return installResult
    }

    try {
      targetMarkerFile.writeText(SelfSettings.diskWriter.encodeToString(RemoteFeedItem.serializer(), item))
    }
    catch (t: Throwable) {
      // The install outcome is kept, so the caller still learns whether the files are in place,
      // and the marker problem is reported as the message.
      return InstallResult(
        installResult.details,
        "Unable to create feed file: $targetMarkerFile. ${t.message}",
        t.cause,
        installResult.patchDetails
      )
    }
    Logger.info("Application ${item.applicationType} ${item.build}. Installed to $targetDirectory.")

    return installResult
  }

  suspend fun doFetchAndInstall(): InstallResult {
    // A marker that cannot be parsed yields null and is handled as if no install existed.
    if (targetMarkerFile.exists()) {
      val existingItem = try {
        jsonx.decodeFromString(RemoteFeedItem.serializer(), targetMarkerFile.readText())
      }
      catch (t: Throwable) {
        Logger.warn(t, "Invalid marker file: $targetMarkerFile")
        null
      }
      // Same ID and matching signature means nothing to do. Same ID with a mismatched signature is
      // accepted only when there are no patches to apply. With patches, the directory is wiped and
      // reinstalled.
      if (existingItem?.isEqualByID(item) == true) {
        if (ApplicationPackageVerifier.isSameBySignature(existingItem, item)) {
          Logger.info("Application is already here. Updating feed item")
          return InstallResult(InstallOutcome.ALREADY_HERE)
        }
        if (patch == null || patch.patches.isEmpty()) {
          Logger.warn("Application is already here, but with a wrong checksum. Subsequent patch updates may fail. Updating feed item")
          return InstallResult(InstallOutcome.ALREADY_HERE)
        }
        Logger.error("Removing invalid application: $targetDirectory")
      }
    }

    try {
      prepareTargetDirectory()
    }
    catch (t: Throwable) {
      Logger.warn("Failed to prepare Directory. ${t.message}")
      return InstallResult(InstallOutcome.FAILED,"Failed to prepare Directory. ${t.message}")
    }
    // Stays NO_PATCHES when no patch sequence is given, and is reported in patchDetails of the
    // full-install result.
    var patchInstallResult = PatchOutcome.NO_PATCHES
    if (patch != null) {
      try {
        patchInstallResult = patchInstall(patch)
      }
      catch (t: Throwable) {
        Logger.error("Failed to apply patches. ${t.message} $patch")
        // Only exceptions that escape patchInstall land here, such as cancellation between patch
        // downloads. These end the install without a full-install fallback.
        return InstallResult(InstallOutcome.FAILED, t.message ?: "Unknown error", t.cause, PatchOutcome.FAILED_DOWNLOAD)
      }
      if (patchInstallResult == PatchOutcome.SUCCEEDED) {
        return InstallResult(InstallOutcome.SUCCEEDED, patchDetails = patchInstallResult)
      }
      // Patching did not succeed: clean the directory again and fall back to a full install
      Logger.error("Failed to ${ if (patchInstallResult == PatchOutcome.FAILED_DOWNLOAD) "download" else "apply"} patches. Will try full install...")

      try {
        // The failed patch attempt may have left partial files, so the directory is cleared before
        // extracting the full package.
        prepareTargetDirectory()
      }
      catch (t: Throwable) {
        Logger.warn("Failed to prepare Directory. ${t.message}")
        return InstallResult(InstallOutcome.FAILED,"Failed to prepare Directory. ${t.message}")
      }


    }

    try {
      fullInstall()
    }
    catch (t: Throwable) {
      return InstallResult(InstallOutcome.FAILED, t.message ?: "Unknown install error", t.cause, patchInstallResult)
    }
    return InstallResult(InstallOutcome.SUCCEEDED, patchDetails = patchInstallResult)
  }

  private suspend fun fullInstall() {
    // The progress total is the full package's download size in bytes. The same progress object is
    // then reused for the install step.
    progress.reset(ActionProgress.ProgressType.NORMAL, item.downloadSize, i18n.tr(("Downloading…")))
    val packageFile: File
    try {
      // errorResult never returns, which is why packageFile is definitely assigned after this try.
      packageFile = downloadItem(item, progress)
    }
    catch (t: Throwable) {
      Logger.warn(t, "Download failed. ${t.message}")
      errorResult("Download failed. ${t.message}", t)
    }
    progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, i18n.tr(("Installing…")), false)
    try {
      ApplicationPackageExtractor(item, packageFile, targetDirectory).extract()
    }
    catch (t: Throwable) {
      Logger.warn(t, "Failed to extract package. ${t.message}")
      errorResult("Failed to extract package. ${t.message}", t)
    }
    Logger.info("Application ${item.applicationType} ${item.build}. Extracted to $targetDirectory.")
  }

  // The file name is prefixed with the start of the first checksum to keep downloads apart
  private fun uniqueDownloadFilename(item: DownloadableItem): File =
    downloadManager.downloadDirectory / (item.checksums.firstOrNull()?.value?.substring(0..8) + "-" + filenameFromUrl(item.downloadUrl))


  private suspend fun patchInstall(patches: InstallPatchSequence): PatchOutcome {
    // One progress bar spans all patch downloads. For example, patches of 10 and 30 bytes give a
    // total of 40.
    progress.reset(ActionProgress.ProgressType.NORMAL, patches.patches.sumOf { it.size }, i18n.tr(("Downloading…")))

    val packages = mutableListOf<Pair<RemotePatchItem, File>>()
    for (pi in patches.patches) {
      // Cancellation is checked only between patch downloads and throws, so it propagates to
      // doFetchAndInstall instead of returning an outcome.
      if (progress.state.value.isCanceled) {
        errorResult("Canceled")
      }
      Logger.debug("Downloading $pi")

      try {
        packages.add(pi to downloadItem(pi, progress))
      }
      catch (t: Throwable) {
        Logger.warn(t, "Downloading $pi failed: ${t.message}")
        // A failed download returns FAILED_DOWNLOAD, and a failed apply returns FAILED. Both make
        // doFetchAndInstall fall back to a full install.
        return PatchOutcome.FAILED_DOWNLOAD
      }
    }
    Logger.info("All patches were downloaded")
    progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, i18n.tr(("Installing…")), false)
    try {
      // The downloaded files are passed in patch order together with the base item they start
      // from.
      ApplicationPackagePatcher(patches.baseItem, packages, targetDirectory, activationHandlers).execute()
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to apply patch: ${t.message}")
      return PatchOutcome.FAILED
    }
    return PatchOutcome.SUCCEEDED
  }

  private fun prepareTargetDirectory() {
    try {
      // Any exception while deleting is rethrown through errorResult. The existence check below is
      // what confirms the folder is usable.
      targetDirectory.deleteRecursively()
    }
    catch (t: Throwable) {
      Logger.info(t, "Unable to delete version folder: $targetDirectory ${t.message}")
      errorResult("Unable to delete version folder: $targetDirectory", t)
    }

    targetDirectory.mkdirs()

    if (!targetDirectory.exists()) {
      Logger.info("Unable to create version folder: $targetDirectory")
      errorResult(("Unable to create version folder: $targetDirectory"))
    }
  }

  private suspend fun downloadItem(
    downloadableItem: DownloadableItem,
    myProgress: ActionProgress,
  ): File {
    val url = downloadableItem.downloadUrl
    Logger.info("ApplicationInstallerAction: will install application $downloadableItem")
    // The auth header is obtained through the account manager on the item itself, so patches and
    // full packages use the same lookup.
    val authHeader = downloadableItem.getAuthHeaderIfRequired(accountManager)
    // The local name takes the first nine characters of the first checksum plus the URL's last
    // path segment. For example, "abcdef0123…" and ".../idea.tar.gz" give "abcdef012-idea.tar.gz".
    val downloadedFile = uniqueDownloadFilename(downloadableItem)
    val downloadResult = downloadManager.fileDownloader.getFile(
      url,
      downloadedFile,
      downloadableItem.downloadSize,
      myProgress,
      authHeader
    )

    if (downloadResult !is DownloadResult.Downloaded) {
      // Cancellation is reported as such before any Failed error text is used.
      if (myProgress.state.value.isCanceled) {
        errorResult("Download cancelled")
      }
      errorResult(
        if (downloadResult is DownloadResult.Failed) downloadResult.error else "Unknown download error"
      )
    }
    try {
      ApplicationPackageVerifier.verify(downloadableItem, downloadedFile)
    }
    catch (t: Throwable) {
      // A package that fails verification is removed from the download directory before the error
      // is raised.
      downloadedFile.delete()
      errorResult("Verification error: ${t.message}", t)
    }
    return downloadedFile
  }
}

/**
 * The last path segment of the URL, without query or fragment, e.g. "idea-2024.1.tar.gz".
 */
private fun filenameFromUrl(url: String): String =
  url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
