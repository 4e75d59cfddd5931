/*
 * Declares a coroutine scope that manages downloads: it opens sessions, registers progress per id,
 * cleans the download directory, and exposes the timeout and the file downloader.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.DownloadSession
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope

interface DownloadManager : CoroutineScope {

  fun createSession(): DownloadSession

  fun cleanupDownloadDirectory(all: Boolean)

  fun registerDownload(id: String, progress: ActionProgress): ActionProgress

  /**
   * @return the directory used for downloads
   */
  val downloadDirectory: File

  val networkDownloadTimeout: Duration

  val fileDownloader: FileDownloader
}
