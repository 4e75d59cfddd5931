/*
 * Keeps one shared download session and adjusts it as settings and certificates change.
 * createSession builds the session on first use and holds it only weakly, so it can be collected
 * and rebuilt later. Coroutines started at construction watch the settings and the certificate
 * flow, and push each change into the live session's HTTP client under the instance lock. The
 * manager also resolves the per-OS download directory, prunes cached files by age, and records
 * in-flight downloads by URL so callers share them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FileDownloader
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class DownloadManagerImpl(
  private val settingsManager: SettingsManager,
  private val certificateManager: CertificateManager,
  private val uiGlobalState: UIGlobalState,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : DownloadManager {
  /**
   * Weak, so the session lives only while callers hold it; read and replaced only under the
   * instance lock.
   */
  private var currentSession: WeakReference<DownloadSession> = WeakReference<DownloadSession>(null)

  init {

    if (!OS.isMac) {
      // The scan always returns the initial path, so each differing value logs against the
      // starting path: A→B logs "A to B", a later C logs "A to C".
      settingsManager.launch {
        // logs a change of the installation path
        settingsManager.settings.scan(settingsManager.settings.value.getApplicationInstallDirectory()) { accumulator, newState ->

          if (accumulator != newState.getApplicationInstallDirectory()) {
            Logger.error {
              "Settings changed for installation path from $accumulator to ${newState.getApplicationInstallDirectory()}"
            }
          }

          accumulator
        }.collect()
      }
    }

    settingsManager.launch {
      settingsManager.settings.collectLatest { settings ->
        Logger.info("Trigger network configuration for HTTP client")

        // Runs on Main under the lock, so it cannot overlap with createSession replacing the
        // session; with no live session nothing happens.
        withContext(Dispatchers.Main) {
          synchronized(this@DownloadManagerImpl) {
            currentSession.get()?.reconfigureHttpClient()
          }
        }
      }
    }


    settingsManager.launch {
      certificateManager.certificatesChanged.collectLatest {
        Logger.info("Trigger certificate configuration for HTTP client")
        withContext(Dispatchers.Main) {
          synchronized(this@DownloadManagerImpl) {
            // Unlike the settings path, this hands over the freshly current certificate context.
            currentSession.get()?.reconfigureHttpClient(certificateManager.currentContext())
          }
        }

      }
    }
  }

  override val fileDownloader: FileDownloader = FileDownloaderImpl(this)
  private val downloads: MutableMap<String, ActionProgress> = mutableMapOf()

  override fun createSession(): DownloadSession {
    synchronized(this) {
      var session = currentSession.get()
      // A still reachable session is returned, so concurrent callers share one HTTP client.
      if (session != null) return session

      Logger.debug("Starting new download session")
      session = DownloadSessionImpl(
        settingsManager,
        certificateManager.currentContext(),
        uiGlobalState,
        downloadDirectory
      )

      currentSession = WeakReference(session)
      return session!!
    }
  }

  override val downloadDirectory: File
    get() {
      // Created on every access if missing; off Mac it follows the current install directory
      // setting.
      val dir = if (OS.isMac) {
        File(StandardPaths.home.canonicalPath + "/Library/Caches/JetBrains/Toolbox") / "download"
      } else {
        File(settingsManager.settings.value.getApplicationInstallDirectory()) / DOWNLOAD_DIR
      }

      if (!dir.exists()) {
        dir.mkdirs()
      }
      return dir
    }

  override val networkDownloadTimeout: Duration
    get() {
      // The setting is in milliseconds; 30000 gives 30 s, while 0 or negative falls back to ten
      // minutes.
      return settingsManager.settings.value.network.timeout
        .takeIf { it > 0 }
        ?.let(Duration::ofMillis)
        ?: DEFAULT_DOWNLOAD_TIMEOUT
    }

  private fun cleanupDirectory(dir: File, force: Boolean) {
    val now = System.currentTimeMillis()
    val cacheTTL = settingsManager.settings.value.internal.downloadCacheTTL

    // With a TTL of one day, a file last modified two days ago is deleted; force deletes every
    // entry, and an unlistable directory deletes nothing.
    dir.listFiles()?.forEach { toDelete ->
      if (force || toDelete.lastModified() + cacheTTL < now) {
        toDelete.deleteRecursively()
      }
    }

  }

  override fun cleanupDownloadDirectory(force: Boolean) {
    cleanupDirectory(downloadDirectory, force)
  }


  /**
   * Registers the progress of a download for the url and returns the one already registered for it, if any
   */
  override fun registerDownload(url: String, progress: ActionProgress): ActionProgress {
    launch {
      progress.awaitFinish()
      // Two-argument remove drops the entry only if it still maps to this progress.
      synchronized(downloads) { downloads.remove(url, progress) }
    }
    // putIfAbsent yields the existing progress for the URL, or null when this one was stored.
    return synchronized(downloads) { downloads.putIfAbsent(url, progress) } ?: progress
  }
}
